package orders;

import app.text.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

/**
 * The server's algo strategies that an order may use, as the order rules list them.
 */
public class IbAlgos {

    /**
     * Splits the semicolon-separated strategy list of the rules, the way the rules' order types
     * and times in force are split.
     */
    public static List<Strategy> parse(String strategies) {
        List<Strategy> result = new ArrayList<>();
        if (CommonUtils2.isNotEmpty(strategies)) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(strategies, ";");
            while (tokenizer.hasMoreTokens()) {
                String id = tokenizer.nextToken();
                if (CommonUtils2.isNotEmpty(id)) {
                    result.add(new Strategy(id, id));
                }
            }
        }
        return result;
    }

    /**
     * One strategy: its id (the code its order type carries), its name and its parameters, which
     * stay empty until the strategy's parameters are loaded.
     */
    public static class Strategy {
        public final String m_id;
        public final String m_name;
        public final List<AlgoDefinitions.AlgoParamDefinition> m_params = new ArrayList<>();

        public Strategy(String id, String name) {
            m_id = id;
            m_name = name;
        }

        public String getId() {
            return m_id;
        }

        public String getName() {
            return m_name;
        }

        public List<AlgoDefinitions.AlgoParamDefinition> getParams() {
            return m_params;
        }

        @Override
        public String toString() {
            return "Strategy[" + m_id + "]";
        }
    }
}

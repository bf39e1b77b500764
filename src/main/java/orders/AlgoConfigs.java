package orders;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.message.FixToken;
import app.message.MessageProxy;
import app.message.FixParser;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * The algos that the server offers for a contract, one group of the reply each: the algo's name
 * and the description of its parameters.
 */
public class AlgoConfigs {

  public static final int[] GROUP_TAGS = { FixTags.ALGO_STRATEGY.getId() };

  public final List<AlgoConfig> m_configs = new ArrayList<AlgoConfig>();

  public static AlgoConfigs fromMessage(MessageProxy message) {
    AlgoConfigs configs = new AlgoConfigs();
    Vector groups = FixParser.splitGroupsByTags(GROUP_TAGS, message.getMessage(), true);
    for (int i = 0; i < groups.size(); i++) {
      Vector group = (Vector) groups.get(i);
      String name = null;
      String details = null;
      for (int k = 0; k < group.size(); k++) {
        FixToken token = (FixToken) group.get(k);
        FixTags.FixTagDescription tag = FixTags.findTag(token.getTag());
        if (tag == FixTags.ALGO_STRATEGY) {
          name = token.getValue();
        } else if (tag == FixTags.ALGO_STRATEGY_PARAMETERS) {
          details = token.getValue();
        }
      }
      if (CommonUtils2.isNotEmpty(name)) {
        configs.m_configs.add(new AlgoConfig(name, details));
      }
    }
    return configs;
  }

  public List<AlgoConfig> getParams() {
    return m_configs;
  }

  /** The config of the named algo; null where the reply has none. */
  public AlgoConfig getParam(String name) {
    for (AlgoConfig config : m_configs) {
      if (config.getName().equals(name)) {
        return config;
      }
    }
    return null;
  }

  /**
   * One algo: its name and the description of its parameters, which a later, more detailed reply
   * may fill in.
   */
  public static class AlgoConfig {
    public final String m_name;
    public String m_details;

    public AlgoConfig(String name, String details) {
      m_name = name;
      m_details = details;
    }

    public String getName() {
      return m_name;
    }

    public String getDetails() {
      return m_details;
    }

    public void setDetails(String details) {
      m_details = details;
    }

    @Override
    public String toString() {
      return "AlgoConfig[" + m_name + ", details=" + m_details + "]";
    }
  }
}

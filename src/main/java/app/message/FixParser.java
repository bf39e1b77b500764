/*
 * Static helpers that split a SOH-delimited tag=value string into tokens with FixTokenizer and
 * regroup them. They can build per-tag value columns (parseToMap, parseFiltered,
 * parseWithRequired), groups that start at marker tags (parseByTags, splitGroups, groupByTag), or
 * messages filled by service wrappers (buildMessages). The column parsers pad a tag's list with
 * nulls so that index i across all lists forms one row, and they finish by padding every list to
 * the longest length. In the group splitters, tokens before the first marker are dropped, except
 * splitGroups with startFromTag, where a marker ends a group instead of starting one.
 */
package app.message;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import app.text.tags.FixTag;
import app.text.tags.FixTags;

import utils.CommonUtils2;
import utils.ServiceWrapper;
import utils.StringList;
import utils.VectorList;

public class FixParser {
    public static boolean containsTag(List<FixToken> tokens, FixTags.FixTagDescription tag) {
        // Returns false for a list that isEmptyCollection reports as empty.
        if(CommonUtils2.isEmptyCollection(tokens)) return false;
        for(FixToken token : tokens) {
            if(token.getTag() == tag.getId()) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsInt(int[] a, int n) {
        for (int i=0; i<a.length; i++) {
            if (a[i] == n) return true;
        }

        return false;
    }

    /**
     * Collects every value of each consumer's code tag in order. Value m of each consumer is
     * dispatched into message m, and messages are created as needed; two consumers each seeing
     * three values give three messages, each fed by both. A null padding value is dispatched with
     * a null record.
     */
    public static VectorList buildMessages(String data, VectorList consumers) {
		VectorList messages = new VectorList();
		Integer[] filter = new Integer[consumers.size()];
		for (int i = 0; i < filter.length; i++) {
			filter[i] = new Integer(((ServiceWrapper) consumers.get(i)).getCode());
		}

		IntStringMap values = parseFiltered(data, filter);

		for (int i = 0; i < consumers.size(); i++) {
			ServiceWrapper mh = (ServiceWrapper) consumers.get(i);
			StringList n = (StringList) values.get(new Integer(mh.getCode()));

			if (n != null) {
				for (int m = 0; m < n.size(); m++) {
					FixMessage message;

					// m rises from 0 one step at a time, so at most one message is added per step
					// and index m exists afterwards.
					if (messages.size() < (m + 1)) {
						message = new FixMessage("?");
						messages.add(message);
					} else {
						message = (FixMessage) messages.get(m);
					}

					String v = (String) n.get(m);

					mh.dispatch(message, v != null ? mh.findRecord(v) : null);
				}
			}
		}

		return messages;
	}

    /**
     * Each occurrence of tag opens a new "?" message that also takes the following fields up to
     * the next occurrence; fields before the first occurrence are dropped. For example, fields
     * A,T1,B,T2,C give [T1,B] and [T2,C].
     */
    public static VectorList groupByTag(int tag, FixMessage message) {
        VectorList list = new VectorList();
        FixMessage group = null;

        for(FixTag fixTag : message.getAllFields()) {
            if(fixTag.getTagNumber() == tag) {
                group = new FixMessage("?");
                group.addField(fixTag);
                list.add(group);

            } else if(group != null) {
                group.addField(fixTag);
            }
        }
        
        return list;
    }

    public static VectorList parseByTag(int tag, String data) {
        return parseByTags(new int [] {tag}, data);
    }

    /**
     * Each token whose tag is in tags closes the current map and opens a new one; tokens before
     * the first such tag are ignored. A tag seen twice in one group becomes a StringList of all
     * its values in order, so 5=a then 5=b gives [a,b].
     */
    public static VectorList parseByTags(int[] tags, String data) {
        VectorList list = new VectorList();
        IntStringMap map = null;
        FixTokenizer tokenizer = new FixTokenizer(data);

        while (tokenizer.hasNext()) {
            FixToken token = tokenizer.nextToken();
            int tag = token.getTag();

            if (containsInt(tags, tag)) {
                if (map != null) {
                    list.addElement(map);
                }

                map = new FixFieldMap();
            }

            if (map != null) {
                // setObject returns the previous value. A non-null result means a repeat, so the
                // entry is rebuilt as a list of the earlier value or values plus this one.
                Object o = map.setObject(tag, token.getValue());

                if (o != null) {
                    Vector v;

                    if (!(o instanceof StringList)) {
                        StringList strings = new StringList();
                        strings.addString((String) o);
                        v = strings;
                    } else {
                        v = (StringList) o;
                    }

                    v.addElement(token.getValue());
                    map.setObject(tag, v);
                }
            }
        }

        // The loop adds a group only when a later marker closes it, so the last open group is
        // added here.
        if (map != null && !list.contains(map)) {
            list.addElement(map);
        }

        return list;
    }

    /**
     * With startFromTag false, a matching tag starts a new group and tokens before the first match
     * are dropped. With true, every token is kept and a matching tag ends the group it is in. For
     * example, tokens a,M,b,M,c with M matching give [M,b],[M,c] for false and [a,M],[b,M],[c] for
     * true.
     */
    public static VectorList splitGroups(TagMatcher tagMatcher, String data, boolean startFromTag) {
		VectorList list = new VectorList();
        VectorList current = startFromTag ? new VectorList() : null;
        FixTokenizer tokenizer = new FixTokenizer(data);

		while (tokenizer.hasNext()) {
			FixToken token = tokenizer.nextToken();

            if (startFromTag){
                    current.addElement(token);
                    if (tagMatcher.matches(token.getTag())) {
 	                   list.addElement(current);
  	                   current = new VectorList();
                    }
			} else {
	            if (tagMatcher.matches(token.getTag())) {
	                if (current != null) {
	                    list.addElement(current);
	                }

	                current = new VectorList();
	            }

	            if (current != null) {
	                current.addElement(token);
	            }
            }
		}

        if (startFromTag) {
            if (!current.isEmpty()){
			    list.addElement(current);
            }
        } else {
		    if (current != null && !list.contains(current)) {
			   list.addElement(current);
		    }
        }

		return list;
	}

    public static VectorList splitGroupsByTags(int[] tags, String data, boolean startFromTag) {
        return splitGroups(new TagSetMatcher(tags), data, startFromTag);
    }


    /**
     * Builds one StringList per tag, where position i belongs to row i. For example,
     * 1=a,2=b,1=c,2=d gives 1:[a,c] and 2:[b,d], while 1=a,1=c,2=d gives 1:[a,c] and 2:[null,d].
     */
    public static FixFieldMap parseToMap(String data) {
        FixFieldMap map = new FixFieldMap();
        FixTokenizer tokenizer = new FixTokenizer(data);
        int maxSize = 0;

        while (tokenizer.hasNext()) {
            FixToken token = tokenizer.nextToken();
            Integer tag = new Integer(token.getTag());
            StringList tokens = (StringList)map.get(tag);

            if (tokens == null) {
                tokens = new StringList();
                map.put(tag, tokens);
            }

            // Pads only to maxSize-1 so the new value lands in the latest row rather than opening
            // a row of its own.
            while (tokens.size() + 1 < maxSize) {
                tokens.add(null);
            }

            tokens.add(token.getValue());
            maxSize = Math.max(maxSize, tokens.size());
        }
        // Final pass pads every list to maxSize so all columns end up the same length.
        for (Enumeration it = map.elements(); it.hasMoreElements();) {
            StringList tokens = (StringList)it.nextElement();

            while (tokens.size() < maxSize) {
                tokens.add(null);
            }
        }

        return map;
    }

    /**
     * Builds columns like parseToMap but only for tags in the filter; other tags store nothing and
     * do not advance maxSize.
     */
    public static FixFieldMap parseFiltered(String data, Integer[] tags) {
        VectorList filterSet = new VectorList();
        int maxSize = 0;

        for (int i = 0; i < tags.length; i++) {
            filterSet.add(tags[i]);
        }

        FixFieldMap map = new FixFieldMap();
        FixTokenizer tokenizer = new FixTokenizer(data);

        while (tokenizer.hasNext()) {
            FixToken token = tokenizer.nextToken();
            Integer tag = new Integer(token.getTag());

            if (filterSet.contains(tag)) {
                StringList tokens = (StringList) map.get(tag);

                if (tokens == null) {
                    tokens = new StringList();
                    map.put(tag, tokens);
                }

                while (tokens.size() + 1 < maxSize) {
                    tokens.add(null);
                }

                tokens.add(token.getValue());
				maxSize = Math.max(maxSize, tokens.size());
            }
        }

        for (Enumeration it= map.elements(); it.hasMoreElements();) {
            StringList tokens = (StringList) it.nextElement();

            while (tokens.size() < maxSize) {
                tokens.add(null);
            }
        }

        return map;
    }

    /**
     * Builds columns like parseToMap, except for a tag in fieldsToSkip that arrives when every
     * required tag already has maxSize values. That tag is padded to maxSize and so starts a new
     * row. With required {1} and skip {5}, 1=a,5=x gives 1:[a,null] and 5:[null,x]. An empty
     * required collection counts as all present.
     */
    public static FixFieldMap parseWithRequired(String data, Collection<Integer> requiredTagsCol, Collection<Integer> fieldsToSkip) {
        FixFieldMap map = new FixFieldMap();
        FixTokenizer tokenizer = new FixTokenizer(data);
        int maxSize = 0;

        while (tokenizer.hasNext()) {
            FixToken token = tokenizer.nextToken();
            Integer tag = token.getTag();
            StringList tokens = (StringList) map.get(tag);

            if (tokens == null) {
                tokens = new StringList();
                map.put(tag, tokens);
            }

            boolean toSkid = fieldsToSkip.contains(tag);
            boolean hasAll = true;

            for (Integer requiredCol : requiredTagsCol) {
                if (!map.containsKey(requiredCol) || ((StringList)map.get(requiredCol)).size() < maxSize) {
                    hasAll = false;
                    break;
                }
            }

            // a skipped tag whose required tags are all filled is not padded up to the previous row
            int offset = (toSkid && hasAll) ? 0 : 1;
            while (tokens.size() + offset < maxSize) {
                tokens.add(null);
            }

            tokens.add(token.getValue());
            maxSize = Math.max(maxSize, tokens.size());
        }

        for (Enumeration it = map.elements(); it.hasMoreElements();) {
            StringList tokens = (StringList) it.nextElement();

            while (tokens.size() < maxSize) {
                tokens.add(null);
            }
        }

        return map;
    }

    /**
     * Decides which tags start or end a group in splitGroups.
     */
    public static abstract class TagMatcher {
        public abstract boolean matches(int tag);
    }

    public static class TagSetMatcher extends TagMatcher {
        public final int[] tags;

        public TagSetMatcher(int[] tags) {
            // Keeps the caller's array by reference, so later changes to it change what matches.
            this.tags = tags;
        }

        @Override
        public boolean matches(int tag) {
            for (int i = 0; i < tags.length; i++) {
                if (tag == tags[i]) return true;
            }

            return false;
        }
    }
}

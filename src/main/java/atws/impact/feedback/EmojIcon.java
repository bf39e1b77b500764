package atws.impact.feedback;

/**
 * Icons to indicate the nature of user's comment:
 * like       -> positive feedback, I like something
 * dislike    -> negative feedback, I don't like something
 * bug        -> I found a bug
 * suggestion -> New feature suggestion
 */
public enum EmojIcon {
    /**
     * Used as the default whenever feedback is started without an emoji.
     */
    GENERAL {
        @Override
        public String humanReadableName() {
            return "General";
        }
    },
    LIKE {
        @Override
        public String humanReadableName() {
            return "I like something";
        }
    },
    DISLIKE {
        @Override
        public String humanReadableName() {
            return "I don't like something";
        }
    },
    /**
     * The constant keeps this exact spelling, so any code that refers to it by name must match it.
     */
    SUGGESSTION {
        @Override
        public String humanReadableName() {
            return "I have a suggestion";
        }
    },
    BUG {
        @Override
        public String humanReadableName() {
            return "I found a bug";
        }
    };

    public abstract String humanReadableName();
}

/*
 * A fixed set of page modes, each an anonymous subclass that answers isAlternate and isStandard,
 * with isExtended and isFull false unless overridden. Only ALTERNATE_EXTENDED and ALTERNATE_FULL
 * are extended, only ALTERNATE_FULL is full, and NONE answers false to every flag. Each mode is a
 * single instance, so modes can be compared by their flags or by identity.
 */
package atws.activity.base;

/**
 * Set of boolean flags describing a page mode.
 */
public abstract class PageMode {
    public static final PageMode STANDARD = new PageMode() {
        @Override
        public boolean isAlternate() {
            return false;
        }

        @Override
        public boolean isStandard() {
            return true;
        }
    };

    public static final PageMode ALTERNATE = new PageMode() {
        @Override
        public boolean isAlternate() {
            return true;
        }

        @Override
        public boolean isStandard() {
            return false;
        }

    };

    public static final PageMode ALTERNATE_EXTENDED = new PageMode() {
        @Override
        public boolean isAlternate() {
            return true;
        }

        @Override
        public boolean isStandard() {
            return false;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    };

    public static final PageMode NONE = new PageMode() {
        @Override
        public boolean isAlternate() {
            return false;
        }

        @Override
        public boolean isStandard() {
            return false;
        }
    };

    public static final PageMode ALTERNATE_FULL = new PageMode() {
        @Override
        public boolean isFull() {
            return true;
        }

        @Override
        public boolean isAlternate() {
            return true;
        }

        @Override
        public boolean isStandard() {
            return false;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    };

    /**
     * Every mode must answer both flags. They are separate rather than opposites, as NONE is
     * neither alternate nor standard.
     */
    public abstract boolean isAlternate();

    public abstract boolean isStandard();

    public boolean isExtended() {
        return false;
    }

    public boolean isFull() {
        return false;
    }
}

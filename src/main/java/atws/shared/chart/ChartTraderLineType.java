/*
 * Gives each kind of chart trader line its background and text colors, and says whether its price
 * is painted. Colors are Android color ints, taken from the look-and-feel, from the line's order
 * side or price type, or fixed. paintPrice is false unless a constant overrides it.
 */
package atws.shared.chart;

import control.OrderSide;

public enum ChartTraderLineType {
    price {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            // Like getSideColor, but also maps the neutral side to its own color; no side, or any
            // other side, gives 0.
            OrderSide side = line.getSide();
            if (side != null) {
                if (side.isBuy()) {
                    return lookAndFeel.getBuyColor();
                } else if (side.isSell()) {
                    return lookAndFeel.getSellColor();
                } else if (side == OrderSide.NEUTRAL) {
                    return lookAndFeel.getNeutralBgColor();
                }
            }
            return 0;
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            OrderSide side = line.getSide();
            // Only a neutral line gets a special text color; all others use white.
            if (side != null && side == OrderSide.NEUTRAL) {
                return lookAndFeel.getNeutralFgColor();
            }
            return -1; // white
        }

        @Override
        public boolean paintPrice(boolean isUiThread) {
            return true;
        }
    },

    order {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            // Same side mapping as position lines, without a neutral case.
            return getSideColor(lookAndFeel, line);
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return -1; // white
        }

        @Override
        public boolean paintPrice(boolean isUiThread) {
            // Order lines paint their price only when called on the UI thread.
            return isUiThread;
        }
    },

    alert {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return lookAndFeel.getAlertColor();
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            // The only constant with fixed black text.
            return -16777216; // black
        }
    },

    new_line {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return lookAndFeel.getNewLineBgColor();
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return lookAndFeel.getNewLineFgColor();
        }
    },

    attach_order {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            // Limit and stop get their own colors; any other price type, including null, gets a
            // fixed color.
            ChartTraderLinePriceType priceType = line.getPriceType();
            if (priceType == ChartTraderLinePriceType.limit) {
                return lookAndFeel.getLimitColor();
            } else if (priceType == ChartTraderLinePriceType.stop) {
                return lookAndFeel.getStopColor();
            } else {
                return -7829368;
            }
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return -1; // white
        }

        @Override
        public boolean paintPrice(boolean isUiThread) {
            return true;
        }

    },

    position {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return getSideColor(lookAndFeel, line);
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return -1; // white
        }

    },

    orders_group {
        @Override
        public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return lookAndFeel.getOrdersGroupColor();
        }

        @Override
        public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
            return -1; // white
        }
    }
    ;

    /**
     * Background color for a line of this type; the look-and-feel supplies most values.
     */
    public abstract int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line);

    public abstract int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line);

    /**
     * Kept by alert, new_line, position and orders_group, which never paint the price.
     */
    public boolean paintPrice(boolean isUiThread) {
        return false;
    }

    /**
     * Shared by order and position lines. A null side, or one that is neither buy nor sell, gives
     * 0, a color int with zero alpha.
     */
    private static int getSideColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
        OrderSide side = line.getSide();
        if (side != null) {
            if (side.isBuy()) {
                return lookAndFeel.getBuyColor();
            } else if (side.isSell()) {
                return lookAndFeel.getSellColor();
            }
        }
        return 0;
    }
}

/*
 * Wraps an order parameter value that cannot be replaced, together with a ParameterState that
 * starts as Initialized and can be changed later. Two holders are equal when they are of exactly
 * the same class and their values are equal by CommonUtils2.equalObjects; the state is not
 * compared, and toString prints only the value.
 */
package atws.shared.activity.orders;

import utils.CommonUtils2;

public class OrderParamValueHolder<T> {

    /**
     * Public and mutable, unlike the value; the constructor sets it to Initialized.
     */
    public ParameterState state;
    public final T value;

    public OrderParamValueHolder(T value) {
        state = ParameterState.Initialized;
        this.value = value;
    }

    /**
     * @param holder the holder to check
     * @return true if holder is null or its value is empty
     */
    public static <T> boolean isEmpty(OrderParamValueHolder<T> holder) {
        return holder == null || CommonUtils2.isEmptyObject(holder.getValue());
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared, so a subclass instance never equals a plain holder with the
        // same value.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrderParamValueHolder<?> that = (OrderParamValueHolder<?>) o;
        // The state plays no part, so holders in different states are still equal when their
        // values match.
        return CommonUtils2.equalObjects(value, that.getValue());
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        StringBuilder builder = new StringBuilder();
        builder.append("value=")
                .append(value != null ? value.toString() : "null");
        return builder.toString();
    }


    public enum ParameterState {
        Initialized,
        Uninitialized,
        Error
    }
}

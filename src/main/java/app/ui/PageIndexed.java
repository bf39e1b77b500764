/*
 * Lets an adapter choose the page that resetViewPager uses for its temporary switch.
 */
package app.ui;

public interface PageIndexed {

    int pageIndex();
}

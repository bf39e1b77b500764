/*
 * Contract for a page that has a title and can show a section chosen by key.
 */
package v3;

public interface SectionPage {
    String title();

    void showSection(String key);
}

/*
 * Mutable holder for a single public string field, label.
 */
package ads.pages.model;

public class PageInfo {
    public String label;
}

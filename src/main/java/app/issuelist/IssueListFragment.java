/*
 * Base for fragments that show issue lists, holding the row model and view-type codes the adapters
 * use. Subclasses supply loadContent to build or rebuild their list. Each list item pairs a view
 * type with the data its row kind needs: an int for footers, an article, a category, an issue
 * record, or an issue together with its category.
 */
package app.issuelist;

import androidx.fragment.app.Fragment;

import app.store.Catalog;

public abstract class IssueListFragment extends Fragment {
    public abstract void loadContent();

    /**
     * An inner, non-static class, so items can only be created through an instance of the
     * fragment; fields that a constructor does not set stay null, and position stays 0.
     */
    public class ListItem {
        private ViewType type;
        private int position;
        private Catalog.ArticleList.Article sectionData;
        private Catalog.CategoryList.CategoryEntry categoryData;
        private Catalog.IssueList.IssueRecord issueData;

        public ListItem(ViewType type, int position) {
            this.type = type;
            this.position = position;
        }

        public ListItem(ViewType type, Catalog.ArticleList.Article data) {
            this.type = type;
            sectionData = data;
        }

        public ListItem(ViewType type, Catalog.CategoryList.CategoryEntry data) {
            this.type = type;
            categoryData = data;
        }

        public ListItem(ViewType type, Catalog.IssueList.IssueRecord data) {
            this.type = type;
            issueData = data;
        }

        public ListItem(ViewType type, Catalog.IssueList.IssueRecord issueData, Catalog.CategoryList.CategoryEntry categoryData) {
            this.type = type;
            this.issueData = issueData;
            this.categoryData = categoryData;
        }

        public Catalog.ArticleList.Article getSectionData() {
            return sectionData;
        }

        public Catalog.CategoryList.CategoryEntry getCategoryData() {
            return categoryData;
        }

        public Catalog.IssueList.IssueRecord getIssueData() {
            return issueData;
        }

        public ViewType getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }
    }

    public enum ViewType {
        IssueDetails(0),
        Section(1),
        FeaturedItems(2),
        Footer(3);

        /**
         * These ints are what RecyclerView sees as view types, and the static checks compare
         * against them. There is no footer check because the adapter treats every other value as a
         * footer.
         */
        private int value;

        ViewType(int value) {
            this.value = value;
        }

        public static boolean isFeatured(int viewType) {
            return viewType == FeaturedItems.getValue();
        }

        public static boolean isIssueDetails(int viewType) {
            return viewType == IssueDetails.getValue();
        }

        public static boolean isSection(int viewType) {
            return viewType == Section.getValue();
        }

        public int getValue() {
            return value;
        }
    }
}

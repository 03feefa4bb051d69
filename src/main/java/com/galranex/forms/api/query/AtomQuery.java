/*
 * Holds the parameters of an Atom feed request and fills them from the servlet request: paging,
 * updated-date bounds, an order-by directive, filter predicates and category criteria taken from
 * the path. parse is the entry point; it writes into a caller-supplied instance through the
 * setters, which clamp the paging values. The static helpers return null when their input is
 * absent or unusable, so null stands for no constraint. FilterPredicate maps "$"-prefixed metadata
 * names to model field names and is shared by the order-by and filter parsers, and the paging
 * getters derive next and previous start indexes.
 */
package com.galranex.forms.api.query;

import com.galranex.forms.submission.instance.SubmissionPackage;
import com.galranex.forms.submission.service.QueryParameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for Atom query parameters.
 */
public class AtomQuery {

    public static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.api.query.AtomQuery");

    public static final String FULL_TEXT = "q";
    public static final String AUTHOR = "author";

    public static final String UPDATED_MIN = "updated-min";
    public static final String UPDATED_MAX = "updated-max";

    public static final String PUBLISHED_MIN = "published-min";
    public static final String PUBLISHED_MAX = "published-max";

    public static final String START_INDEX = "start-index";
    public static final String MAX_RESULTS = "max-results";
    public static final String CATEGORY = "category";

    public static final String ALT = "alt";
    public static final String STRICT = "strict";

    public static final String OWNER_ID = "ownerId";

    public static final String ORDERBY = "order-by";

    public static final String FILTER = "filter";

    public static final SimpleDateFormat DATE_FORMATTER_RFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-'Z");
    public static final SimpleDateFormat DATE_FORMATTER_RFC3339_NO_ZONE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static AtomQuery parse(AtomQuery query, HttpServletRequest req) {
        query.setOwnerId(req.getParameter(OWNER_ID));
        // A missing start index defaults to 0, but setStartIndex raises it to 1, so the stored
        // start index is never below 1.
        query.setStartIndex(QueryParameters.getInteger(req.getParameter(START_INDEX), 0));
        // A missing count falls back to the QueryParameters default; negative counts are stored as
        // 0 by the setter.
        query.setMaxResults(QueryParameters.getInteger(req.getParameter(MAX_RESULTS), QueryParameters.getDefaultMaxResults()));
        query.setUpdatedMax(QueryParameters.getDate(req.getParameter(UPDATED_MAX)));
        query.setUpdatedMin(QueryParameters.getDate(req.getParameter(UPDATED_MIN)));
        query.setOrderBy(parseOrderBy(req.getParameter(ORDERBY)));
        query.setFilter(parseFilter(req.getParameterValues(FILTER)));
        // Categories come from the path info, not from a query parameter.
        query.setCategories(parseCategories(req.getPathInfo()));

        return query;
    }

    /**
     * Must match the whole directive: an optional "$", a word, and an optional
     * whitespace-separated asc or desc; e.g. "$updated desc" gives group 1 "$updated" and group 2
     * " desc".
     */
    public static final Pattern ORDER_BY_PATTERN = Pattern.compile("(\\$?\\w+)(\\s+(asc|desc))?");

    /**
     * Represents an ordering criteria.
     */
    public static class Order {
        /**
         * Descending on the submitted-date field, flagged as metadata.
         */
        public static final Order DEFAULT_ORDER = new Order(SubmissionPackage.eINSTANCE.getFormSubmission_SubmittedDate().getName(), true, false);

        private String field;
        boolean ascending;
        boolean metadata;

        /**
         * The two-argument form defaults to ascending.
         */
        public Order(String field, boolean metadata) {
            this(field, metadata, true);
        }

        public Order(String field, boolean metadata, boolean asc) {
            this.metadata = metadata;
            this.field = field;
            this.ascending = asc;
        }

        public String getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        public boolean isMetadata() {
            return metadata;
        }
    }

    /**
     * Returns null for a missing, malformed or unknown directive. Tracing "$updated desc": the
     * field maps to submittedDate with metadata true and the direction is not asc, so the order is
     * descending; a bare "name" gives an ascending, non-metadata order on name.
     */
    protected static Order parseOrderBy(String orderBy) {
        if (orderBy == null) {
            return null;
        }

        Matcher m = ORDER_BY_PATTERN.matcher(orderBy);
        if (!m.matches()) {
            return null;
        }

        String field = m.group(1);
        // Reuses the filter mapping so order-by accepts the same $-names as filter; an unknown
        // $-name yields a null predicate and the directive is dropped.
        FilterPredicate pred = FilterPredicate.createPredicate(field, null);
        if (field == null || pred == null) {
            LOG.warn("Ignoring invalid order-by directive: " + orderBy);
            return null;
        }

        if (m.group(2) == null) {
            return new Order(pred.getField(), pred.isMetadata());
        } else {
            // Group 2 carries the leading whitespace, hence the trim before comparing.
            return new Order(pred.getField(), pred.isMetadata(), "asc".equals(m.group(2).trim().toLowerCase()));
        }
    }

    /**
     * Category criteria for a query.
     */
    public static class CategoryCriteria {
        private List<Category> categories;
        private List<Category> excludedCategories;

        /**
         * Both lists are created on first access, so neither getter returns null.
         */
        public List<Category> getCategories() {
            if (categories == null) {
                categories = new ArrayList<Category>();
            }
            return categories;
        }

        public List<Category> getExcludedCategories() {
            if (excludedCategories == null) {
                excludedCategories = new ArrayList<Category>();
            }
            return excludedCategories;
        }

        public void addCategory(Category c) {
            getCategories().add(c);
        }

        public void addExcludedCategory(Category c) {
            getExcludedCategories().add(c);
        }
    }

    /**
     * Reads the text after the first "/-/" in the path, split on "|", where a leading "-" marks an
     * exclusion; e.g. "/forms/-/a|-b||c" includes a and c, excludes b and skips the empty segment.
     * A path without "/-/" gives null.
     */
    protected static CategoryCriteria parseCategories(String pathInfo) {
        if (pathInfo == null) {
            return null;
        }
        int index = pathInfo.indexOf("/-/");
        if (index < 0) {
            return null;
        }

        CategoryCriteria c = new CategoryCriteria();
        for (String cat : pathInfo.substring(index + 3).split("\\|")) {
            if (!"".equals(cat)) {
                if (cat.startsWith("-")) {
                    c.getExcludedCategories().add(new Category(cat.substring(1)));
                } else {
                    c.getCategories().add(new Category(cat));
                }
            }
        }
        return c;
    }

    /**
     * A null term is never included, and when there are no criteria every non-null term is.
     * Exclusions are checked first and win over inclusions; if inclusions exist the term must be
     * one of them, otherwise anything not excluded passes. With includes [a] and excludes [b], "b"
     * is false, "a" true and "c" false; with only excludes [b], "c" is true.
     */
    public boolean isCategoryIncluded(String term) {
        if (term == null) {
            return false;
        }
        if (getCategories() == null) {
            return true;
        }
        for (Category c : getCategories().getExcludedCategories()) {
            if (term.equals(c.getTerm())) {
                return false;
            }
        }
        boolean hasIncludes = false;
        for (Category c : getCategories().getCategories()) {
            hasIncludes = true;
            if (term.equals(c.getTerm())) {
                return true;
            }
        }
        return !hasIncludes;
    }

    /**
     * Represents an predicate on the filter.
     */
    public static class FilterPredicate {
        private String field;
        private String value;
        private boolean metadata;
        private boolean key;

        /**
         * A field starting with "$" is metadata and must map through getField, else null is
         * returned; any other field passes through unchanged as non-metadata. Both paths leave the
         * key flag false.
         */
        public static FilterPredicate createPredicate(String field, String value) {
            if (field.startsWith("$")) {
                field = getField(field);
                if (field == null) {
                    return null;
                }
                return new FilterPredicate(field, value, true, false);
            }
            return new FilterPredicate(field, value, false, false);
        }

        /**
         * Get the model field that metadata fields map to.
         */
        public static String getField(String field) {
            // Names without "$" come back as given. Any "$key..." name just loses the "$", e.g.
            // "$keyColor" becomes "keyColor", while other unlisted $-names return null.
            if (field.startsWith("$")) {
                if ("$author".equals(field)) {
                    field = "submitterId";
                } else if ("$name".equals(field)) {
                    field = "name";
                } else if ("$published".equals(field)) {
                    field = "created";
                } else if ("$updated".equals(field)) {
                    field = "submittedDate";
                } else if ("$revision".equals(field)) {
                    field = "revision";
                } else if ("$formTypeId".equals(field)) {
                    field = "formTypeId";
                } else if (field.startsWith("$key")) {
                    field = field.substring(1);
                } else {
                    return null;
                }
            }
            return field;
        }

        public FilterPredicate(String field, String value, boolean isMetadata, boolean key) {
            this.field = field;
            this.value = value;
            this.metadata = isMetadata;
            this.key = key;
        }

        public boolean isMetadata() {
            return this.metadata;
        }

        public boolean isKey() {
            return this.key;
        }

        public String getField() {
            return this.field;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Each array element is one "field eq value" clause; invalid clauses are logged and skipped,
     * and null comes back when none are accepted, rather than an empty list.
     */
    protected static List<FilterPredicate> parseFilter(String... filter) {
        if (filter == null) {
            return null;
        }
        List<FilterPredicate> preds = null;
        for (String and : filter) {
            // Splits on "eq" with one whitespace character on each side, and the field is not
            // trimmed. Anything but exactly two parts, such as "a eq b eq c", is rejected.
            // String.split drops trailing empty parts, so "a eq " also fails, and an accepted
            // value has at least one character for charAt(0).
            String[] pred = and.split("\\seq\\s");
            if (pred.length != 2) {
                LOG.warn("Ignoring invalid filter: expecting <field> eq <value>");
                continue;
            }
            String field = pred[0];

            String value = pred[1];
            // Strips one optional quote from each end, e.g. "'draft'" becomes "draft"; the
            // emptiness check below covers a value that was a single quote.
            if (value.charAt(0) == '\'') {
                value = value.substring(1);
            }

            if (!value.isEmpty() && value.charAt(value.length() - 1) == '\'') {
                value = value.substring(0, value.length() - 1);
            }

            FilterPredicate fp = FilterPredicate.createPredicate(field, value);
            if (fp == null) {
                LOG.warn("Ignoring invalid field: " + field);
                continue;
            }
            if (preds == null) {
                preds = new ArrayList<FilterPredicate>();
            }
            preds.add(fp);
        }
        return preds;
    }

    private String ownerId;
    private int startIndex;
    private int maxResults;
    private Date updatedMin;
    private Date updatedMax;
    private Date publishedMin;
    private Date publishedMax;
    private Order orderBy;
    private List<FilterPredicate> filter;
    private String author;
    private String queryString;
    private boolean strict;
    private String resultFormat;
    private CategoryCriteria categories;

    public void setResultFormat(String resultFormat) {
        this.resultFormat = resultFormat;
    }

    public String getResultFormat() {
        return this.resultFormat;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setQueryString(String query) {
        this.queryString = query;
    }

    public String getQueryString() {
        return queryString;
    }


    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        // Inputs of 0 or below are stored as 1.
        this.startIndex = Math.max(1, startIndex);
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        // Negative counts become 0.
        this.maxResults = Math.max(0, maxResults);
    }

    public Date getUpdatedMin() {
        return updatedMin;
    }

    public void setUpdatedMin(Date updatedMin) {
        this.updatedMin = updatedMin;
    }

    public Date getUpdatedMax() {
        return updatedMax;
    }

    public void setUpdatedMax(Date updatedMax) {
        this.updatedMax = updatedMax;
    }

    public Date getPublishedMin() {
        return publishedMin;
    }

    public void setPublishedMin(Date publishedMin) {
        this.publishedMin = publishedMin;
    }

    public Date getPublishedMax() {
        return publishedMax;
    }

    public void setPublishedMax(Date publishedMax) {
        this.publishedMax = publishedMax;
    }

    public Order getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(Order orderBy) {
        this.orderBy = orderBy;
    }

    public List<FilterPredicate> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterPredicate> filter) {
        this.filter = filter;
    }

    public CategoryCriteria getCategories() {
        return categories;
    }

    public void setCategories(CategoryCriteria categories) {
        this.categories = categories;
    }

    /**
     * Start of the following page, e.g. start 21 with 20 results gives 41.
     */
    public Integer getNextIndex() {
        return (getStartIndex() + getMaxResults());
    }

    public Integer getPreviousIndex() {
        // There is no previous index from start 1; otherwise it steps back one page, floored at 0:
        // start 21 with max 20 gives 1, while start 11 with max 20 gives 0.
        if (getStartIndex() <= 1) {
            return null;
        }
        return Math.max(0, getStartIndex() - getMaxResults());
    }
}

package de.dfki.catwiesel;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.util.CatwieselResultList;
import de.dfki.catwiesel.util.RatedDocument;
import de.dfki.catwiesel.util.ResultList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class realizes the category proposals feature.
 */
class CategorySearcher
{
    /**
     * Caps how many leading entries of the given result list are examined. It is read on every
     * call, so changing it affects later calls.
     */
    public static int MAX_RESULTS = 25;

    public static Logger getLogger()
    {
        return m_logger;
    }

    private CategoryManager m_categoryManager;

    private static Logger m_logger = Logger.getLogger(CategorySearcher.class.getName());

    public CategorySearcher(CategoryManager categoryManager)
    {
        m_categoryManager = categoryManager;

    }

    /**
     * Builds category proposals from the parents, and optionally grandparents, of the first
     * MAX_RESULTS documents. exclusionList may be null. Any Category among the examined entries
     * aborts the whole call with IllegalArgumentException.
     */
    public ResultList getCategoryProposals(ResultList resultList, boolean onlyFirstLevel, int upperBound, List<Category> exclusionList)
    throws IllegalArgumentException
    {
        // Declared outside the loop because its final value, min(size, MAX_RESULTS), is the count
        // of examined documents. That count is the divisor for both hit factors. An empty list
        // leaves it 0, but then no categories are collected and nothing is divided.
        int numberOfDocuments = 0;

        TestUtils.printResult(resultList, "Similar documents for given result list", getLogger(), Level.FINER);

        // for each parent category we gather which results are contained in them and  which results
        // are contained in their child categories
        ParentCategoryInfoSet parentCategoryInfoSet = new ParentCategoryInfoSet();
        GrandParentCategoryInfoSet grandParentCategoryInfoSet = new GrandParentCategoryInfoSet();

        // go over the given documents (at most MAX_RESULTS) and determine their categories
        for (numberOfDocuments = 0; numberOfDocuments < resultList.size() && numberOfDocuments < MAX_RESULTS; numberOfDocuments++)
        {
            RatedDocument currentRatedDocument = resultList.getDocument(numberOfDocuments);
            Document catwieselDocument = currentRatedDocument.getDocument();
            // The check runs per entry inside the loop, so a Category at position 5 is found only
            // after entries 0 to 4 were collected. The partial data is then discarded.
            if (catwieselDocument instanceof Category)
            {
                throw new IllegalArgumentException("Sorry! This operation is only supported on plain documents, not categories");
            }

            // collect the parent categories of our rated result list...
            Set<Category> parents = catwieselDocument.getParentCategories();

            // for each parent category we save the ranking we got for the document
            for (Category parent : parents)
            {
                // Exclusion applies only to parent categories. An excluded parent contributes
                // neither its own rating nor its grandparents, but an excluded category reached as
                // a grandparent is still proposed.
                if (exclusionList != null && exclusionList.contains(parent))
                {
                    getLogger().finest("Will skip category " + parent + " (is in exclusion list)");
                    continue;
                }

                // Must come before the grandparent registration below. Every child recorded for a
                // grandparent then already has a parent info, which getAverageChildCategoryRanking
                // looks up.
                parentCategoryInfoSet.addChildRating(parent, currentRatedDocument.getRating());

                // then we collect its parent categories ("grandparents")...
                Set<Category> grandParents = parent.getParentCategories();

                // for each grandparent we save the ranking of the document
                for (Category grandParent : grandParents)
                {
                    // One rating is added per document, parent and grandparent path. A document
                    // under two children of the same grandparent is counted twice there.
                    grandParentCategoryInfoSet.addGrandChildRating(grandParent, currentRatedDocument.getRating());

                    // for each grandparent category we store what child categories were similar
                    grandParentCategoryInfoSet.addSimilarChildCategory(grandParent, parent);
                }
            }

        }
        // the result list contains the category proposals linked with its rating, the best upperBound of them
        ResultList proposals = getProposalsFromCategoryRankings(parentCategoryInfoSet, grandParentCategoryInfoSet, numberOfDocuments, onlyFirstLevel);
        CatwieselResultList toReturn = new CatwieselResultList();
        for (int i = 0; i < proposals.size() && i < upperBound; i++)
        {
            toReturn.addDocument(proposals.getDocument(i));
        }
        return toReturn;
    }

    private ResultList getProposalsFromCategoryRankings(ParentCategoryInfoSet parentCategoryInfoSet,
            GrandParentCategoryInfoSet grandParentCategoryInfoSet,
            int numberOfDocuments,
            boolean onlyFirstLevel)
    {
        // new result list containing only category proposals
        CatwieselResultList toReturn = new CatwieselResultList();
        // Must run before the one-level-up heuristic because it stores each parent's normalized
        // average rating, which that heuristic reads.
        applyHeuristicBestDirectCategories(parentCategoryInfoSet, numberOfDocuments, toReturn);

        // if not restricted to the first level, we also add heuristics to propose
        // more general categories above what we already got
        if (!onlyFirstLevel)
        {
            applyHeuristicBestCategoriesOneLevelUp(parentCategoryInfoSet, grandParentCategoryInfoSet, numberOfDocuments, toReturn);
        }
        // sort the result list by ranking
        toReturn.sort();

        return toReturn;
    }



    // Uses the average of all ratings in category X, multiplies it with the ratio of similar documents to all
    // documents contained in X, then with the square root of the ratio of considered results that are in X.
    //
    // This is a simple heuristic that looks only at similar documents and retrieves their parent categories.
    private void applyHeuristicBestDirectCategories(ParentCategoryInfoSet parentCategoryInfoSet, int numberOfDocuments, CatwieselResultList addHere)
    {
        for (Category currentCategory : parentCategoryInfoSet.getAllCategories())
        {
            // we sum up ALL document ratings including documents that also occur in other similar categories,
            // and we use the RatedDocument's ranking scores instead of just occurrences of documents

            ParentCategoryInfo parentCategoryInfo = parentCategoryInfoSet.getInfo(currentCategory);

            // Never empty, because an info exists only after addChildRating, so the average below
            // never divides by zero.
            List<Double> values = parentCategoryInfo.getRatingsOfSimilarChildDocument();
            double totalRating = 0;

            for (Double rating : values)
            {
                totalRating += rating;
            }
            getLogger().finest("Sum of ratings for category " + currentCategory.getName() + " is " + totalRating);

            // average by number of docs
            totalRating = totalRating / values.size();

            getLogger().finest("Average of all ratings for category " + currentCategory.getName() + " is " + totalRating);


            // if we have any information on the category's size, we can determine its relevance (relationship between
            // its number of similar docs and its total number of docs).
            int numberOfDocumentsInCertainCategory = getNumberOfContainedDocuments(currentCategory);
            // Example: 3 similar documents averaging 0.8 in a category holding 12 documents give
            // 0.8 * 3/12 = 0.2. A count of 0 or less uses 0.5 instead.
            double successFactor = 0.5; // default value in case of zero docs
            if (numberOfDocumentsInCertainCategory > 0)
                successFactor = (double) values.size() / numberOfDocumentsInCertainCategory;

            totalRating = totalRating * successFactor;

            getLogger().finer("Normalized average rating for category " + currentCategory.getName() + " is " + totalRating);

            // the normalized rating is used later by the one-level-up heuristic
            parentCategoryInfo.setNormalizedAverageRating(totalRating);

            // also normalize to the total property how many of the proposed documents were also picked by the heuristic
            double hitFactor = (double) values.size() / numberOfDocuments;

            // we modulate our scores by the square root of the ratio between considered documents and
            // documents placed in this category
            hitFactor = Math.sqrt(hitFactor);

            // Example: with 12 examined documents, 0.2 * sqrt(3/12) = 0.2 * 0.5 = 0.1.
            totalRating = totalRating * hitFactor;

            getLogger().finer("Final rating for category " + currentCategory.getName() + " is " + totalRating);

            // save the current category as category proposal with the calculated rating
            addHere.addDocument(new RatedDocument(currentCategory, totalRating));
        }
    }

    // this is the 3-level heuristic
    private void applyHeuristicBestCategoriesOneLevelUp(ParentCategoryInfoSet parentCategoryInfoSet,
            GrandParentCategoryInfoSet grandParentCategoryInfoSet,
            int numberOfDocuments,
            CatwieselResultList addHere)
    {
        for (Category currentCategory : grandParentCategoryInfoSet.getAllCategories())
        {
            GrandParentCategoryInfo grandparentInfo = grandParentCategoryInfoSet.getInfo(currentCategory);

            // we do not use the average ranking of grandchild documents, but the average normalized
            // rating of all child categories that were similar
            double totalRating = grandparentInfo.getAverageChildCategoryRanking(parentCategoryInfoSet);

            // now we also want to discriminate by the number of children which were similar...

            int numberOfSimilarChildCategories = grandparentInfo.getNumberOfSimilarChildCategories();
            int numberOfChildCategories = getNumberOfContainedCategories(currentCategory);

            // Example: 2 of 4 child categories similar, average normalized child rating 0.2, gives
            // 0.2 * 2/4 = 0.1.
            double childSimilarityRateFactor = (double) numberOfSimilarChildCategories / numberOfChildCategories;

            // the number of similar children divided by the number of overall children is multiplied with
            // the average of the children's normalized ratings
            totalRating = totalRating * childSimilarityRateFactor;

            getLogger().finest("Average of ratings for child categories of grandparent " + currentCategory.getName() + " is " + totalRating);

            // weigh by the ratio of similar grandchild documents to all considered documents
            int numberOfSimilarGrandchildDocuments = grandparentInfo.getNumberOfSimilarGrandchildDocuments();
            // Example: 6 grandchild ratings over 12 examined documents give 0.1 * 0.5 = 0.05.
            // Because one document can be counted along several paths, this factor can exceed 1.
            double hitFactor = (double) numberOfSimilarGrandchildDocuments / numberOfDocuments;
            totalRating = totalRating * hitFactor;

            getLogger().finer("Final rating for grandparent category " + currentCategory.getName() + " is " + totalRating);

            addHere.addDocument(new RatedDocument(currentCategory, totalRating));
        }
    }

    /**
     * Divisor for the success factor in the direct-category heuristic.
     */
    private int getNumberOfContainedDocuments(Category currentCategory)
    {
        return m_categoryManager.getChildDocumentCount(currentCategory.getURI());
    }

    /**
     * Divisor for the child similarity rate of a grandparent.
     */
    private int getNumberOfContainedCategories(Category currentCategory)
    {
        return m_categoryManager.getChildCategoryCount(currentCategory.getURI());
    }

    // the following four classes are used for collecting data about categories in order to
    // propose new ones.
    private class ParentCategoryInfoSet
    {
        // keeps all the information on which we use the heuristics later on
        HashMap<Category, ParentCategoryInfo> m_hashOfParentCategoryInfo = new HashMap<Category, ParentCategoryInfo>();

        /**
         * Live key view of the map. HashMap order is unspecified, so proposal order comes only
         * from the final sort.
         */
        public Set<Category> getAllCategories()
        {
            return m_hashOfParentCategoryInfo.keySet();
        }

        /**
         * Fails only for a category never passed to addChildRating.
         */
        public ParentCategoryInfo getInfo(Category category)
        {
            ParentCategoryInfo toReturn = m_hashOfParentCategoryInfo.get(category);
            if (toReturn == null)
            {
                throw new RuntimeException("Internal error: could not find info of category " + category);
            }
            return toReturn;
        }

        /**
         * Creates the info on first use, and each call appends one rating, duplicates included.
         */
        public void addChildRating(Category category, Double rating)
        {
            if (!m_hashOfParentCategoryInfo.containsKey(category))
            {
                m_hashOfParentCategoryInfo.put(category, new ParentCategoryInfo());
            }
            m_hashOfParentCategoryInfo.get(category).addRatingOfSimilarChildDocument(rating);
        }
    }

    private class GrandParentCategoryInfoSet
    {
        // keeps all the information on which we use the heuristics later on
        HashMap<Category, GrandParentCategoryInfo> m_hashOfGrandParentCategoryInfo = new HashMap<Category, GrandParentCategoryInfo>();

        /**
         * Live key view. Every key was registered together with at least one similar child.
         */
        public Set<Category> getAllCategories()
        {
            return m_hashOfGrandParentCategoryInfo.keySet();
        }

        /**
         * Creates the info on demand. The caller's addGrandChildRating call just before has
         * normally created it already.
         */
        public void addSimilarChildCategory(Category grandParent, Category child)
        {
            if (!m_hashOfGrandParentCategoryInfo.containsKey(grandParent))
            {
                m_hashOfGrandParentCategoryInfo.put(grandParent, new GrandParentCategoryInfo());
            }
            m_hashOfGrandParentCategoryInfo.get(grandParent).addSimilarChildCategory(child);
        }

        public GrandParentCategoryInfo getInfo(Category category)
        {
            GrandParentCategoryInfo toReturn = m_hashOfGrandParentCategoryInfo.get(category);
            if (toReturn == null)
            {
                throw new RuntimeException("Internal error: could not find info of grandparent category " + category);
            }
            return toReturn;
        }

        /**
         * One appended rating per call, so the list size is the grandchild path count used as
         * numerator in the hit factor.
         */
        public void addGrandChildRating(Category category, Double rating)
        {
            if (!m_hashOfGrandParentCategoryInfo.containsKey(category))
            {
                m_hashOfGrandParentCategoryInfo.put(category, new GrandParentCategoryInfo());
            }
            m_hashOfGrandParentCategoryInfo.get(category).addRatingOfSimilarGrandchildDocument(rating);
        }
    }

    /**
     * Per-parent data: one rating per similar document, plus the normalized average set by the
     * direct-category heuristic.
     */
    private class ParentCategoryInfo
    {
        private LinkedList<Double> m_ratingsOfAllContainedSimilarDocuments = new LinkedList<Double>();
        /**
         * Stays 0 until setNormalizedAverageRating is called.
         */
        private double m_normalizedAverageRating = 0;

        public void addRatingOfSimilarChildDocument(Double rating)
        {
            m_ratingsOfAllContainedSimilarDocuments.addLast(rating);
        }

        // internally used after category normalization
        public void setNormalizedAverageRating(double ratingValue)
        {
            m_normalizedAverageRating = ratingValue;
        }

        public double getNormalizedAverageRating()
        {
            return m_normalizedAverageRating;
        }

        // internally used for calculating normalized average rating
        public List<Double> getRatingsOfSimilarChildDocument()
        {
            // Returns the internal list itself, not a copy.
            return m_ratingsOfAllContainedSimilarDocuments;
        }
    }

    /**
     * Per-grandparent data: grandchild ratings counted per path and the distinct similar child
     * categories.
     */
    private class GrandParentCategoryInfo
    {
        // ratings of all similar documents found in the child categories
        private LinkedList<Double> m_ratingsOfAllSimilarGrandchildDocuments = new LinkedList<Double>();

        /**
         * A set, so a child reached through several documents counts once, unlike the rating list.
         */
        private HashSet<Category> m_similarChildCategories = new HashSet<Category>();

        public void addRatingOfSimilarGrandchildDocument(Double rating)
        {
            m_ratingsOfAllSimilarGrandchildDocuments.addLast(rating);
        }

        public int getNumberOfSimilarGrandchildDocuments()
        {
            return m_ratingsOfAllSimilarGrandchildDocuments.size();
        }

        public int getNumberOfSimilarChildCategories()
        {
            return m_similarChildCategories.size();
        }

        /*
         * attention: the normalized average ratings of the child categories have to be
         * calculated first.
         */
        public double getAverageChildCategoryRanking(ParentCategoryInfoSet parentCategoryInfoSet)
        {
            double toReturn = 0;

            if (m_similarChildCategories.isEmpty())
                // this should never happen in the 3-level-heuristic since every grandparent
                // is registered together with at least one similar child
                throw new RuntimeException("Illegal value in category info: set of similar child categories is empty");

            // simple sum up all child categories ranking
            for (Category childCategory : this.m_similarChildCategories)
            {
                // Every child here was added to the parent set first, so this lookup does not
                // throw.
                ParentCategoryInfo childInfo = parentCategoryInfoSet.getInfo(childCategory);
                toReturn += childInfo.getNormalizedAverageRating();
            }

            // calculate new category average over all child categories
            toReturn = toReturn / this.m_similarChildCategories.size();

            return toReturn;
        }

        public void addSimilarChildCategory(Category child)
        {
            this.m_similarChildCategories.add(child);
        }
    }
}

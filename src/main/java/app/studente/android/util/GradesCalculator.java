package app.studente.android.util;

import app.studente.android.firebase.model.Grade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes, for each filter type, the weighted average, its running progression, a trend and
 * formatted values. Set grades and scale, then call calculate().
 */
public class GradesCalculator {

    // Input

    public List<Grade> grades = new ArrayList<>();
    public GradesManager.Scale scale; // must be set before running calculate()
    /**
     * Values below 2 end up as a sample size of 1.
     */
    public int trendSample = 2; // upper bound for the sample size used to detect the trend of a type group

    // Output

    public Map<String, AverageResult> resultsByType = new HashMap<>();

    public static class AverageResult {
        public Double average;
        public double valueSum = 0;
        public double weightSum = 0;
        public int gradesCount = 0;
        public List<Double> averageProgression; // the average at each grade
        public double trend; // will be 0.0 if no trend was found
        public Map<GradesManager.Format, String> formattedValues; // readable value with the mean of the grades
        public Map<GradesManager.Format, Double> roundedValues; // rounded value with the mean of the grades
    }

    /**
     * Builds a new result map and assigns it only at the end, so resultsByType keeps the previous
     * results until the run finishes.
     */
    public void calculate() {

        // Initialization

        List<String> typeIdentifiers = new ArrayList<>();
        for (GradesManager.Type type : GradesManager.getInstance().filterTypes) {
            typeIdentifiers.add(type.identifier);
        }

        // Type Assignment

        Map<String, List<Grade>> gradesByType = new HashMap<>();
        for (String typeIdentifier : typeIdentifiers) {
            gradesByType.put(typeIdentifier, new ArrayList<Grade>());
        }

        // This needs the all-types identifier to be among filterTypes. Otherwise allGrades is null
        // and the loop throws.
        List<Grade> allGrades = gradesByType.get(GradesManager.Type.allIdentifier);
        for (Grade grade : this.grades) {
            String typeIdentifier = grade.getType();
            allGrades.add(grade);
            // Grades whose type is not a filter type are counted only in the all-types group.
            List<Grade> typeGrades = gradesByType.get(typeIdentifier);
            if (typeGrades != null) {
                typeGrades.add(grade);
            }
        }

        // Calculation

        Map<String, AverageResult> resultsByType = new HashMap<>();

        // Repeat for each:
        // 1) type identifier
        // 2) list of grades matching the type identifier

        for (Map.Entry<String, List<Grade>> entry : gradesByType.entrySet()) {

            String typeIdentifier = entry.getKey();
            List<Grade> grades = entry.getValue();

            // Initial average calculation

            List<Double> averageProgression = new ArrayList<>(); // to be returned later
            Double initialAverage = null; // to be returned later
            double valueSum = 0; // to be returned later
            double weightSum = 0; // to be returned later
            int gradesCount = 0; // to be returned later

            for (int i = 0; i < grades.size(); i += 1) {
                Grade grade = grades.get(i);
                double gradeValue = grade.readValue(scale);
                double gradeWeight = grade.getWeight();
                double gradeValueSum = gradeValue * gradeWeight;
                valueSum += gradeValueSum;
                weightSum += gradeWeight;
                gradesCount += 1;
                // Weighted running average after each grade, in list order; none while no weight
                // has been counted yet.
                if (weightSum > 0) {
                    double progressiveAverage = valueSum / weightSum;
                    averageProgression.add(progressiveAverage);
                }
            }
            if (weightSum > 0) {
                initialAverage = valueSum / weightSum;
            }
            // Used only for rounding. With no weight, roundedValues get the rounding of 0, while
            // result.average stays null.
            double average = 0;
            if (initialAverage != null) {
                average = initialAverage;
            }

            // Trend

            double trend = 0;
            {
                // Trend detection based on a batch approach, with n being the size of the group:
                // 0. based on n, define the biggest sample size s (at most trendSample, at least 1) that fits twice in the group.
                // 1. the recent group goes from n - s to n.
                // 2. the previous group goes from n - 2s to n - s.
                // 3. the trend is 1 if the recent average is better than the previous one according to the scale, -1 otherwise.
                if (grades.size() > 1) { // if there's only one grade there's no trend
                    // Example with trendSample 2: 4 grades give s = 2, so grades 2-3 are compared
                    // with grades 0-1. 3 grades give s = 1, so grade 2 is compared with grade 1.
                    int trendSampleSize = trendSample;
                    while (trendSampleSize > 1) {
                        if (grades.size() >= trendSampleSize * 2) {
                            break;
                        } else {
                            trendSampleSize -= 1;
                        }
                    }
                    if (trendSampleSize < 2) {
                        trendSampleSize = 1;
                    }
                    List<Grade> group1 = grades.subList(grades.size() - trendSampleSize, grades.size());
                    List<Grade> group2 = grades.subList(grades.size() - trendSampleSize * 2, grades.size() - trendSampleSize);
                    Double avg1 = averageFromGrades(group1);
                    Double avg2 = averageFromGrades(group2);
                    // If either group has zero total weight, the trend stays 0.
                    if (avg1 != null && avg2 != null) {
                        // Equal averages count as a downward trend.
                        trend = -1;
                        // valueAscending means a higher value is a better grade.
                        if (scale.valueAscending ? avg1 > avg2 : avg1 < avg2) {
                            trend = 1;
                        }
                    }
                }
            }

            // Final average results for this type

            AverageResult result = new AverageResult();
            result.average = initialAverage;
            result.valueSum = valueSum;
            result.weightSum = weightSum;
            result.gradesCount = gradesCount;
            result.averageProgression = averageProgression;
            result.trend = trend;

            // Formatting and rounding

            Map<GradesManager.Format, String> formattedValues = new HashMap<>();
            Map<GradesManager.Format, Double> roundedValues = new HashMap<>();
            for (GradesManager.Format format : GradesManager.getInstance().formats) {
                // This is the fallback text, shown when no weighted average exists.
                formattedValues.put(format, GradesManager.getInstance().gradesNotAvailableString);
                if (initialAverage != null) {
                    formattedValues.put(format, scale.formattedGrade(initialAverage, format));
                }
                roundedValues.put(format, scale.roundedGrade(average, format));
            }

            // Final formatting and rounding results for this type

            result.formattedValues = formattedValues;
            result.roundedValues = roundedValues;

            // Addition to results

            resultsByType.put(typeIdentifier, result);
        }

        // End

        this.resultsByType = resultsByType;
    }

    // Average from Grades

    private Double averageFromGrades(List<Grade> grades) {

        // Average calculation

        Double average = null;
        double valueSum = 0;
        double weightSum = 0;
        for (int i = 0; i < grades.size(); i += 1) {
            Grade grade = grades.get(i);
            double gradeValue = grade.readValue(scale);
            double gradeWeight = grade.getWeight();
            double gradeValueSum = gradeValue * gradeWeight;
            valueSum += gradeValueSum;
            weightSum += gradeWeight;
        }
        if (weightSum > 0) {
            average = valueSum / weightSum;
        }

        // End

        return average;
    }

}

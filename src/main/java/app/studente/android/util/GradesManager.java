/*
 * Holds the app's grading setup: the grade scales, the grade types used to tag and filter grades,
 * and the weight range. Each Scale converts between double values and text. Numeric scales round
 * and format with a per-Format number of decimals. The letter scale maps each letter to a base
 * value and encodes plus and minus modifiers in the fractional part. readValue moves a value
 * between scales through gradeProgress, a 0–1 position where 1 is the readable maximum. One lazily
 * built shared instance owns every scale and type, all created in the constructor.
 */
package app.studente.android.util;

import app.studente.android.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GradesManager {

    /**
     * Chooses decimal precision. The base Scale uses 2 decimals for GRADE and MEDIUM and 1 for
     * SHORT. Scale_0_100 uses 0 for GRADE and SHORT and 1 for MEDIUM.
     */
    public enum Format {
        GRADE, //default
        SHORT,
        MEDIUM
    }

    /**
     * Describes one grading scale. Subclasses only fill in fields in their constructors, except
     * Scale_0_100, which also overrides numberConfiguration. Values produced by readValue always
     * lie in [minimumValue, maximumValue], whatever the display order.
     */
    public static class Scale {

        // Used as id
        public String identifier;
        // Value
        public double minimumValue;
        public double maximumValue;
        /**
         * Fraction added by a plus modifier or removed by a minus modifier on letter scales; with
         * 0.33, B+ is worth 3.33 and B- 2.67. It also sets the rounding bands in roundedGrade and
         * the display bands in literalFormattedGrade.
         */
        public double literalModificatorValue = 0; // [0, 1]
        /**
         * Lowest passing grade, checked through compareGrade, so on descending scales the grades
         * numerically at or below it pass.
         */
        public double passMark;
        public enum ValueType { NUMBER, LITERAL, CUSTOM }
        public ValueType valueType = ValueType.NUMBER;
        /**
         * False when a smaller number is a better grade. minimumValue and maximumValue still hold
         * the numeric lower and upper bounds, and the readable getters swap them.
         */
        public boolean valueAscending = true;
        // Literals
        public String literalModificatorPlus = "+";
        public String literalModificatorMinus = "-";
        public static class LiteralProperty {
            public String string;
            public double value;
            LiteralProperty(String string, double value) {
                this.string = string;
                this.value = value;
            }
        }
        /**
         * Letters with their base values. findLiteralByValue returns the first entry the value
         * reaches, so the list must run from the highest value to the lowest.
         */
        public List<LiteralProperty> literalProperties = new ArrayList<>();
        // Appearance
        public String readableTitle; // 1 - 6
        public String readableSubtitle;

        Scale() {

        }

        /**
         * Value shown as the start of the scale; for a descending scale such as 6_1 this is 6, the
         * numeric maximum.
         */
        public double readableMinimumValue() {
            if (!valueAscending) {
                return maximumValue;
            } else {
                return minimumValue;
            }
        }
        public double readableMaximumValue() {
            if (!valueAscending) {
                return minimumValue;
            } else {
                return maximumValue;
            }
        }

        /**
         * Numeric scales print with exactly the decimals numberConfiguration gives for the format,
         * in the default locale and without grouping separators. For example, 7.5 prints as 7.5
         * with SHORT and as 7.50 with GRADE, using the locale's separator. Letter scales delegate
         * to literalFormattedGrade, which ignores the format.
         */
        public String formattedGrade(double grade, Format format) {
            if (valueType == ValueType.NUMBER) {
                NumberConfiguration numberConfiguration = numberConfiguration(format);
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMinimumFractionDigits(numberConfiguration.decimal);
                numberFormat.setMaximumFractionDigits(numberConfiguration.decimal);
                numberFormat.setGroupingUsed(false);
                return numberFormat.format(grade);
            } else if (valueType == ValueType.LITERAL) {
                return literalFormattedGrade(grade, format);
            } else {
                return null; // TODO
            }
        }

        /**
         * Numeric text is read with the default locale's NumberFormat, which takes a valid leading
         * number and ignores trailing text, then rounded to GRADE precision. A parse failure
         * prints the stack trace and falls through to null. Letter text goes to literalGradeValue
         * without rounding. A null string returns null.
         */
        public Double gradeValue(String string) {
            if (string != null) {
                if (valueType == ValueType.NUMBER) {
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    try {
                        return roundedGrade(numberFormat.parse(string).doubleValue(), Format.GRADE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (valueType == ValueType.LITERAL) {
                    return literalGradeValue(string);
                } else {
                    // TODO
                }
            }
            return null; // TODO
        }

        //Converting value from one scale to another
        public double readValue(double value, Scale fromScale) {
            // When the scales differ, the value becomes its 0–1 position on the source scale and
            // is laid out over this scale's numeric range, flipped for a descending target.
            // Example: 6 on 0_10 gives 0.6, which becomes 60 on 0_100; flipped to 0.4, it becomes
            // 1 + 5 × 0.4 = 3 on 6_1. A value whose source has the same identifier is only
            // rounded.
            if (!fromScale.identifier.equals(this.identifier)) {
                double percent = fromScale.gradeProgress(value);
                if (!this.valueAscending) {
                    percent = 1 - percent; //Inverting order
                }
                value = this.minimumValue + (this.maximumValue - this.minimumValue) * percent;
            }
            // Rounding follows this scale's type, so a result on a letter scale snaps to a
            // modifier band.
            return roundedGrade(value, Format.GRADE);
        }

        /**
         * Rounds with numeric precision whatever the valueType, unlike roundedGrade. A value on a
         * letter scale therefore keeps two decimals instead of snapping to a modifier band.
         */
        double roundedValue(double value, Format format) {
            double grade = value;
            grade = roundedGradeTypeNumber(grade, format);
            return grade;
        }

        /**
         * Numeric scales round to the format's decimals. Letter scales snap the fractional part to
         * 0, m or 1−m, or up to the next whole number, where m is literalModificatorValue; each
         * band boundary lies halfway between neighbouring allowed fractions.
         */
        double roundedGrade(double value, Format format) {
            double grade = value;
            if (valueType == ValueType.NUMBER) {
                grade = roundedGradeTypeNumber(grade, format);
            } else if (valueType == ValueType.LITERAL) {
                List<Double> splittedDecimal = splitDecimalValue(grade);
                double mainValue = splittedDecimal.get(0);
                double decimalValue = splittedDecimal.get(1);

                // With m = 0.33 the limits are 0.165, 0.5 and 0.835; plusLimit always works out to
                // 0.5 whatever m is.
                double decimalLimit = this.literalModificatorValue / 2;
                double plusLimit = this.literalModificatorValue + (1 - this.literalModificatorValue - this.literalModificatorValue) / 2;
                double finalLimit = 1 - this.literalModificatorValue + this.literalModificatorValue / 2;
                double plusZeroValue = 0;

                // Example with m = 0.33: 2.1 becomes 2, 2.3 becomes 2.33, 2.6 becomes 2.67 and 2.9
                // rounds up to 3.
                if (decimalValue < decimalLimit) {
                    decimalValue = 0;
                    plusZeroValue = 0;

                } else if (decimalValue >= decimalLimit && decimalValue < plusLimit) {

                    decimalValue = this.literalModificatorValue;
                    plusZeroValue = 0;

                } else if (decimalValue >= plusLimit && decimalValue < finalLimit) {

                    decimalValue = 1 - this.literalModificatorValue;
                    plusZeroValue = 0;

                } else if (decimalValue >= finalLimit) {

                    decimalValue = 0;
                    plusZeroValue = 1;

                }

                grade = mainValue + plusZeroValue + decimalValue;
                // Clamping keeps the result in range; on A_F, 4.6 snaps to 4.67 and is then cut to
                // 4.33.
                grade = Math.max(this.minimumValue, Math.min(this.maximumValue, grade));

            } else {
                // TODO
            }
            return grade;
        }

        /**
         * Scales by 10^decimals, rounds half up with Math.round and scales back: 7.456 at 2
         * decimals gives 745.6, then 746, then 7.46.
         */
        double roundedGradeTypeNumber(double value, Format format) {
            NumberConfiguration numberConfiguration = numberConfiguration(format);
            double decimalMultiplier = Math.pow(10, numberConfiguration.decimal);
            value = Math.round(value * decimalMultiplier) / decimalMultiplier;
            return value;
        }

        // 1 - 6
        // 1
        // -> 0
        // 4
        // -> 0.6
        public double gradeProgress(double grade) {
            // Maps the readable maximum to 1, so on 6_1 the grade 1 gives progress 1.
            double maximum = 0;
            maximum = readableMaximumValue();
            return gradeProgress(grade, maximum);
        }

        // 1 - 6
        // 1
        // -> 0
        // 4
        // -> 0.6
        public double gradeProgress(double grade, double forcedMyMaximumValue) {
            // Returns where the grade sits between minimumValue and the given maximum, as a
            // fraction clamped to [0, 1].
            double myGrade = grade;
            double myMin = minimumValue;
            double myMax = forcedMyMaximumValue;

            // On a descending scale, the grade and the forced maximum are both mirrored inside
            // [minimumValue, maximumValue] before the ascending formula runs. On 6_1 with forced
            // maximum 1, the maximum mirrors to 6 and grade 3 mirrors to 4, giving (4 − 1) / 5 =
            // 0.6.
            if (!this.valueAscending) {
                // Es. 4
                double actualGradeDistance = myGrade - myMin; // valore assoluto di quanto la nota è sopra il minimo
                myGrade = maximumValue - actualGradeDistance; //Invertendo l'ordine, è come se avesse preso un 2, mappo un 4 a 2

                // Es. 6
                double actualMaxDistance = myMax - myMin;
                myMax = maximumValue - actualMaxDistance; //Invertendo l'ordine, è come se il massimo fosse il minimo
            }
            double actualMax = myMax - myMin;

            double progress = 0;
            // A zero-width range returns 0 instead of dividing by zero.
            if (actualMax != 0) {
                progress = (myGrade - myMin) / actualMax;
                progress = Math.max(0, Math.min(1, progress));
                return progress;
            }
            return progress;
        }

        /**
         * Compares against each letter's base value truncated to an int and returns the first one
         * the value reaches. On A_F, 3.9 returns B, and any value below 0 returns null.
         */
        LiteralProperty findLiteralByValue(double value) {
            for (LiteralProperty literalProperty: literalProperties) {
                if (value >= (int)literalProperty.value) {
                    return literalProperty;
                }
            }
            return null;
        }

        /**
         * The floor is the whole part, so for negative input the remainder still lies in [0, 1):
         * -0.5 gives -1 and 0.5.
         */
        List<Double> splitDecimalValue(double value) {
            Double mainValue = Math.floor(value);
            Double decimalValue = value - mainValue;
            return Arrays.asList(mainValue, decimalValue);
        }

        /**
         * Reads only the first character as the letter, matched ignoring case, and the second as
         * an optional modifier; later characters are ignored. On A_F, b+ gives 3 + 0.33 = 3.33 and
         * F- gives -0.33. Empty text or an unknown letter returns null.
         */
        Double literalGradeValue(String stringGrade) {
            char[] characters = stringGrade.toCharArray();
            List<String> literals = new ArrayList<>();
            for(char c : characters)
                literals.add(String.valueOf(c));

            if (literals.size() > 0) {
                String literal = literals.get(0);
                String symbol = "";

                if (literals.size() > 1) {
                    symbol = literals.get(1);
                }

                double modifierValue = 0;
                if (symbol.equals(literalModificatorPlus)) {
                    modifierValue = literalModificatorValue;
                } else if (symbol.equals(literalModificatorMinus)) {
                    modifierValue = -literalModificatorValue;
                }

                LiteralProperty currentLiteral = null;
                for (LiteralProperty literalProperty: literalProperties) {
                    if (literal.compareToIgnoreCase(literalProperty.string) == 0) {
                        currentLiteral = literalProperty;
                        break;
                    }
                }

                if (currentLiteral != null) {
                    return currentLiteral.value + modifierValue;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * A fraction of at least 1 − m shows as a minus on the next letter, a fraction of at least
         * m as a plus on this letter, and anything smaller as the bare letter. With m = 0.33, 2.8
         * shows as B- and 2.4 as C+. When no letter matches, only the modifier is returned, which
         * may be empty.
         */
        String literalFormattedGrade(double grade, Format format) {
            List<Double> splittedDecimal = splitDecimalValue(grade);
            double mainValue = splittedDecimal.get(0);
            double decimalValue = splittedDecimal.get(1);

            double plusStart = this.literalModificatorValue;
            double plusEnd = 1 - this.literalModificatorValue;
            String modifierString = "";

            if (decimalValue >= plusEnd) {

                modifierString = this.literalModificatorMinus;
                mainValue += 1;

            } else if (decimalValue >= plusStart) {

                modifierString = this.literalModificatorPlus;

            }

            LiteralProperty literalProperty = findLiteralByValue(mainValue);

            String literalString = "";
            if (literalProperty != null) {
                literalString = literalProperty.string;
            }

            return literalString + modifierString;
        }

        /**
         * Decimal count used when rounding and formatting numeric grades.
         */
        public static class NumberConfiguration {
            public int decimal;
        }

        /**
         * Passes when the grade equals the pass mark or is better in the scale's direction; on 5_1
         * with pass mark 4, 3 passes and 5 does not.
         */
        public boolean checkPassMark(double grade) {
            int comparison = this.compareGrade(grade, this.passMark);
            return comparison >= 0;
        }

        /**
         * Returns 1 when grade is better than targetGrade, -1 when worse and 0 when exactly equal.
         * Better means higher on ascending scales and lower on descending ones.
         */
        int compareGrade(double grade, double targetGrade) {
            if (grade > targetGrade) {
                if (valueAscending) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (grade < targetGrade) {
                if (valueAscending) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }

        /**
         * Two decimals for GRADE and MEDIUM, one for SHORT. A new object is built on each call, so
         * a caller may change it freely.
         */
        NumberConfiguration numberConfiguration(Format format) {
            NumberConfiguration numberConfiguration = new NumberConfiguration();
            numberConfiguration.decimal = 2;
            if (format == Format.SHORT) {
                numberConfiguration.decimal = 1;
            }
            return numberConfiguration;
        }
    }

    /**
     * Like every scale below, it reads its subtitle through the context held by AppManager, so
     * that context must exist before any scale is built.
     */
    public static class Scale_0_10 extends Scale {
        Scale_0_10() {
            this.identifier = "0_10";
            this.minimumValue = 0;
            this.maximumValue = 10;
            this.readableTitle = "0 - 10";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 6;
        }
    }

    public static class Scale_0_100 extends Scale {
        Scale_0_100() {
            this.identifier = "0_100";
            this.minimumValue = 0;
            this.maximumValue = 100;
            this.readableTitle = "0 - 100";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_not_supported);
            this.passMark = 60;
        }

        /**
         * Whole numbers for GRADE and SHORT, one decimal for MEDIUM. As a result, gradeValue and
         * readValue round to integers on this scale, so 60.4 becomes 60.
         */
        @Override
        NumberConfiguration numberConfiguration(Format format) {
            NumberConfiguration numberConfiguration = new NumberConfiguration();
            numberConfiguration.decimal = 0;
            if (format == Format.MEDIUM) {
                numberConfiguration.decimal = 1;
            }
            return  numberConfiguration;
        }
    }

    public static class Scale_0_30 extends Scale {
        Scale_0_30() {
            this.identifier = "0_30";
            this.minimumValue = 0;
            this.maximumValue = 30;
            this.readableTitle = "0 - 30";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 18;
        }
    }

    /**
     * Letter scale with base values from 4 down to 0, in the descending order findLiteralByValue
     * needs.
     */
    public static class Scale_A_F extends Scale {
        Scale_A_F() {
            this.identifier = "A_F";

            this.literalModificatorValue = 0.33;
            List<LiteralProperty> literalProperties = new ArrayList<>();
            literalProperties.add(new LiteralProperty("A", 4)); //example: "A" for 4.00
            literalProperties.add(new LiteralProperty("B", 3)); //example: "B" for 3.00
            literalProperties.add(new LiteralProperty("C", 2)); //example: "C" for 2.00
            literalProperties.add(new LiteralProperty("D", 1)); //example: "D" for 1.00
            literalProperties.add(new LiteralProperty("F", 0)); //example: "F" for 0.00
            this.literalProperties = literalProperties;
            this.valueType = ValueType.LITERAL;
            this.minimumValue = 0;
            // The maximum includes one plus step, so A+ (4.33) is the top value.
            this.maximumValue = 4 + this.literalModificatorValue;
            this.readableTitle = "A - F";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.lit_mod_supported);
            // Passing needs at least C+ (2.33); a plain C (2) fails.
            this.passMark = 2 + literalModificatorValue;
        }
    }

    public static class Scale_0_5 extends Scale {
        Scale_0_5() {
            this.identifier = "0_5";
            this.minimumValue = 0;
            this.maximumValue = 5;
            this.readableTitle = "0 - 5";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 3;
        }
    }

    public static class Scale_0_20 extends Scale {
        Scale_0_20() {
            this.identifier = "0_20";
            this.minimumValue = 0;
            this.maximumValue = 20;
            this.readableTitle = "0 - 20";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 10;
        }
    }

    /**
     * Descending scale where 1 is the best grade; the numeric bounds stay 1 and 5.
     */
    public static class Scale_5_1 extends Scale {
        Scale_5_1() {
            this.identifier = "5_1";
            this.valueAscending = false;
            this.minimumValue = 1;
            this.maximumValue = 5;
            this.readableTitle = "1 - 5";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 4;
        }
    }

    public static class Scale_1_6 extends Scale {
        Scale_1_6() {
            this.identifier = "1_6";
            this.minimumValue = 1;
            this.maximumValue = 6;
            this.readableTitle = "1 - 6";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 4;
        }
    }

    /**
     * Same numeric range as 1_6 but descending, so readValue and gradeProgress mirror values on
     * it.
     */
    public static class Scale_6_1 extends Scale {
        Scale_6_1() {
            this.identifier = "6_1";
            this.valueAscending = false;
            this.minimumValue = 1;
            this.maximumValue = 6;
            this.readableTitle = "6 - 1";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 4;
        }
    }

    public static class Scale_1_7 extends Scale {
        Scale_1_7() {
            this.identifier = "1_7";
            this.minimumValue = 1;
            this.maximumValue = 7;
            this.readableTitle = "1 - 7";
            this.readableSubtitle = AppManager.getInstance().context.getString(R.string.decimal_supported);
            this.passMark = 4;
        }
    }

    /**
     * Grade category used to tag grades and to filter them. isAll marks the synthetic all entry,
     * which exists only in filterTypes.
     */
    public static class Type {
        public String identifier; // used as id
        public String label; // firendly name
        public String shortLabel; // firendly short name
        public boolean isAll = false;
        public static String allIdentifier = "all";
    }

    /**
     * Same object as the first entry of scales, the 0_10 scale.
     */
    public Scale defaultScale;
    public double weightMinimum = 0;
    public double weightMaximum = 100;
    public String weightHint;
    public List<Scale> scales;
    public List<Type> types = new ArrayList<>();
    /**
     * Filter choices: the all entry first, then the same Type objects that types holds.
     */
    public List<Type> filterTypes = new ArrayList<>();
    List<Format> formats;
    public String gradesNotAvailableString = "-";

    private static GradesManager instance;

    private String getString(int resId) {
        return AppManager.getInstance().context.getString(resId);
    }

    /**
     * Built on the first call. The constructor reads string resources through AppManager's
     * context, which must exist by then.
     */
    public static GradesManager getInstance() {
        if (instance == null) {
            instance = new GradesManager();
        }
        return instance;
    }

    /**
     * Linear search returning the first scale with that identifier, or null when none matches,
     * including when the id is null.
     */
    public Scale findScaleById(String id) {
        Scale scaleFound = null;
        for (Scale scale: this.scales) {
            if (scale.identifier.equals(id)) {
                scaleFound = scale;
                break;
            }
        }
        return scaleFound;
    }

    public Type findTypeById(String id) {
        Type typeFound = null;
        for (Type type: this.types) {
            if (type.identifier.equals(id)) {
                typeFound = type;
                break;
            }
        }
        return typeFound;
    }

    /**
     * Searches filterTypes, so unlike findTypeById it also finds the all entry.
     */
    public Type findFilterTypeById(String id) {
        Type filterTypeFound = null;
        for (Type type: this.filterTypes) {
            if (type.identifier.equals(id)) {
                filterTypeFound = type;
                break;
            }
        }
        return filterTypeFound;
    }

    /**
     * Prints in the default locale without grouping, keeping up to NumberFormat's default three
     * fraction digits.
     */
    public String formattedWeight(double weight) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(weight);
    }

    /**
     * Parses with the default locale, so text using that locale's decimal separator is read
     * correctly. Unparseable or null text returns null, and the parse error is printed.
     */
    public Double weightFromString(String string) {
        if (string != null) {
            Double weight = null;

            // Try to use locale
            NumberFormat numberFormat = NumberFormat.getInstance();
            try {
                weight = numberFormat.parse(string).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return weight;
        }
        return null;
    }

    /**
     * Order matters: filterTypes gets the all entry before the three real types, and defaultScale
     * is created first so it heads the scales list.
     */
    GradesManager() {
        // Add filter/build grade possibilities
        GradesManager.Type allType = new GradesManager.Type();
        allType.identifier = Type.allIdentifier;
        allType.label = getString(R.string.grade_all);
        allType.isAll = true;
        this.filterTypes.add(allType); // All

        GradesManager.Type writtenType = new GradesManager.Type();
        writtenType.identifier = "written"; // Scritto
        writtenType.label = getString(R.string.grade_written);
        writtenType.shortLabel = getString(R.string.grade_written_short);
        this.types.add(writtenType);
        this.filterTypes.add(writtenType);

        GradesManager.Type oralType = new GradesManager.Type();
        oralType.identifier = "oral"; // Oragle
        oralType.label = getString(R.string.grade_oral);
        oralType.shortLabel = getString(R.string.grade_oral_short);
        this.types.add(oralType);
        this.filterTypes.add(oralType);

        GradesManager.Type practicalType = new GradesManager.Type();
        practicalType.identifier = "practical"; // Practical
        practicalType.label = getString(R.string.grade_practical);
        practicalType.shortLabel = getString(R.string.grade_practical_short);
        this.types.add(practicalType);
        this.filterTypes.add(practicalType);

        this.formats = Arrays.asList(Format.GRADE, Format.MEDIUM, Format.SHORT);

        // Add all Scales
        this.defaultScale =  new Scale_0_10();
        this.scales = new ArrayList<>();

        this.scales.add(this.defaultScale);
        this.scales.add(new Scale_0_100());
        this.scales.add(new Scale_0_30());
        this.scales.add(new Scale_A_F());
        this.scales.add(new Scale_0_5());
        this.scales.add(new Scale_0_20());
        this.scales.add(new Scale_5_1());
        this.scales.add(new Scale_1_6());
        this.scales.add(new Scale_6_1());
        this.scales.add(new Scale_1_7());

        this.weightHint = "0 - 100";
    }
}

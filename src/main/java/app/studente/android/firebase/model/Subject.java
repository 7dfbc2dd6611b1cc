/*
 * Parses a subjects document into display data: name, palette color, a numeric bonus, notes, an
 * abbreviation and teacher details. Missing text fields become empty strings, the color falls back
 * to the palette default through safeColor, and getShortName builds a label of at most four
 * characters. The Scheme lists subjects ordered by name.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.util.Colors;

import com.google.firebase.firestore.DocumentSnapshot;

public class Subject extends FirObject
{
    private String name;
    private Colors.PaletteColor color = null;
    /**
     * Set only when the document holds a non-null colorID; stays null otherwise.
     */
    public String colorID = null;
    private Integer bonus;
    private String notes;
    private String abbreviation;
    private String teacherName;
    private String teacherContact;

    public static Scheme scheme()
    {
        return new Scheme();
    }
    public static Subject createWithDocument(DocumentSnapshot source)
    {
        return new Subject(source);
    }

    protected Subject(DocumentSnapshot sourceObject)
    {
        super(sourceObject);

        this.name = sourceObject.getString("name");

        if (sourceObject.contains("colorID"))
        {
            String colorID = sourceObject.getString("colorID");
            if (colorID != null)
            {
                this.colorID = colorID;
                this.color = Colors.manager().findPaletteColor(colorID);
            }
        }

        // Defaults to 0 when absent, but a present field holding null leaves bonus null, so
        // getBonus can return null.
        this.bonus = 0;
        if (sourceObject.contains("bonus")) {
            Long bonus = sourceObject.getLong("bonus");
            this.bonus = bonus != null ? bonus.intValue() : null;
        }

        // For notes and the three fields below, a field that is present but null still overwrites
        // the empty default, because getString then returns null.
        this.notes = "";
        if (sourceObject.contains("notes"))
            this.notes = sourceObject.getString("notes");

        this.abbreviation = "";
        if (sourceObject.contains("abbreviation"))
            this.abbreviation = sourceObject.getString("abbreviation");

        this.teacherName = "";
        if (sourceObject.contains("teacherName"))
            this.teacherName = sourceObject.getString("teacherName");

        this.teacherContact = "";
        if (sourceObject.contains("teacherContact"))
            this.teacherContact = sourceObject.getString("teacherContact");
    }

    public int getGradientStartColor()
    {
        return this.safeColor().dynamicColorInverse();
    }
    public int getGradientEndColor()
    {
        return this.safeColor().dynamicColorGradient();
    }

    /**
     * Both gradient getters go through here, so a subject without a resolved palette color draws
     * with the manager's default color.
     */
    public Colors.PaletteColor safeColor()
    {
        Colors.PaletteColor subjectColor = this.color;

        if (subjectColor == null)
            subjectColor = Colors.manager().defaultPaletteColor;

        return subjectColor;
    }
    public String getName() { return this.name;  }
    public Integer getBonus() { return this.bonus; }
    public String getNotes() { return this.notes; }
    public String getTeacherName() { return this.teacherName; }
    public String getTeacherContact() { return this.teacherContact; }
    public String getAbbreviation() { return this.abbreviation; }

    /**
     * With no abbreviation, a name of Mathematics becomes Math; an abbreviation Bio, shorter than
     * four, is returned whole; a null name with no abbreviation returns null.
     */
    public String getShortName()
    {
        int len = abbreviationLength();

        // Prefer the abbreviation when set, then cut to the abbreviation length
        String name = getName();
        if (this.abbreviation != null && !this.abbreviation.equals(""))
            name = this.abbreviation;

        if (name != null && name.length() >= len)
            name = name.substring(0, len);

        return name;
    }
    public static int abbreviationLength()
    {
        return 4;
    }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection())).orderBy("name");
        }

        public String collection()
        {
            return "subjects";
        }
    }
}

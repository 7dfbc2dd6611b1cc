/*
 * Builds one shared list of two plans, Free then Pro, with display names read from string
 * resources, and looks plans up by type. getInstance creates the instance lazily on first call, so
 * AppManager's context must already be set by then.
 */
package app.studente.android.license;

import android.content.Context;

import app.studente.android.R;
import app.studente.android.util.AppManager;

import java.util.ArrayList;
import java.util.List;

public class LicenseManager {
    private static LicenseManager instance;
    public List<StudenteLicense> licenses;

    public static LicenseManager getInstance() {
        if(instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    LicenseManager() {
        Context ctx = AppManager.getInstance().context;

        List<StudenteLicense> newList = new ArrayList<>();

        StudenteLicense lic = new StudenteLicense();
        lic.displayName = ctx.getString(R.string.plan_free);
        lic.type = StudenteLicense.Type.Free;
        newList.add(lic);

        lic = new StudenteLicense();
        lic.displayName = ctx.getString(R.string.plan_pro);
        lic.type = StudenteLicense.Type.Pro;
        newList.add(lic);

        licenses = newList;
    }

    /**
     * Scans the list in order and returns the first plan whose type matches, or null when none
     * does, for example for a null type.
     */
    public StudenteLicense findLicenseByType(StudenteLicense.Type type) {
        for(StudenteLicense lic: licenses) {
            if(lic.type == type) {
                return lic;
            }
        }
        return null;
    }
}

/*
 * Describes a plan by a display name and a Type.
 */
package app.studente.android.license;

public class StudenteLicense {
    public enum Type {
        Free,
        Pro;

        /**
         * Falls back to Free whenever valueOf throws, for example for "pro" in the wrong case or
         * for null.
         */
        public static Type toMyEnum(String str) {
            Type type;
            try {
                type = Type.valueOf(str);
            } catch (Exception e) {
                type = Type.Free;
            }
            return type;
        }
    }

    public String displayName;
    public Type type;

    StudenteLicense() {}
}

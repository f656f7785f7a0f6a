/*
 * An immutable value holding one stored app: its package, label, installed APK path, export path
 * and display size. The DAO binds these five fields as columns and rebuilds them from query rows
 * in the same order.
 */
package app.db;

/**
 * One row of the App table: an installed app and where its APK is exported to.
 */
public final class App {
    /** Package name, the primary key. */
    public final String pkg;
    /** Label shown in the list. */
    public final String name;
    /** Path of the installed APK. */
    public final String loc;
    /** Path the APK is extracted to. */
    public final String backup;
    /** APK size as shown, such as "25.00 MB". */
    public final String size;

    public App(String pkg, String name, String loc, String backup, String size) {
        this.pkg = pkg;
        this.name = name;
        this.loc = loc;
        this.backup = backup;
        this.size = size;
    }
}

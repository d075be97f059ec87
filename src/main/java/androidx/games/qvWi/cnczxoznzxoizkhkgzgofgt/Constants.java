/*
 * Groups seven public compile-time int constants in a final class, so any code that reads them
 * gets the values inlined at compile time.
 */
package androidx.games.qvWi.cnczxoznzxoizkhkgzgofgt;

public final class Constants {

    public static final int CONSTANT_1 = 941646525;
    public static final int CONSTANT_2 = 105625257;
    public static final int CONSTANT_3 = 388990401;
    public static final int CONSTANT_4 = -1381733107;
    public static final int CONSTANT_5 = -869907604;
    public static final int CONSTANT_6 = 1056838573;
    public static final int CONSTANT_7 = -1165410886;
}

package games.brennan.dtmodverify.api;

/** The tier of one installed file; see {@link FileVerdicts}. */
public enum Verdict {
    VERIFIED,
    SUSPECT,
    UNKNOWN,
    PLAUSIBLE
}

/**
 * The V10x ACCAP step: the V10x speaks the 95x tester language, so the 95x step serves it as it is.
 */
public class V10xACCAP extends Nine5xACCAP {
}

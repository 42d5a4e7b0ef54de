/**
 * The V10x LowOhms step: the V10x speaks the 95x tester language, so the 95x step serves it as it is.
 */
public class V10xLowOhms extends Nine5xLowOhms {
}

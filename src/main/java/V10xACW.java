/**
 * The V10x ACW step speaks the 95x command language.
 */
public class V10xACW extends Nine5xACW {
}

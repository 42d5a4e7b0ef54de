/**
 * The V10x DCI step speaks the 95x command language.
 */
public class V10xDCI extends Nine5xDCI {
}

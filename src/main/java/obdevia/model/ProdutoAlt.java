package obdevia.model;

public class ProdutoAlt {
}

package obdevia.model;

public class ProdutoInfo {
}

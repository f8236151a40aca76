package obdevia.model;

public class FornecedorInfo {
}

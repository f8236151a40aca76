package administrativo.excel.objetos;

/**
 * Fornecedor lido da planilha (FornecedorService) e gravado por FornecedorDAO: os mesmos campos
 * da pessoa jurídica importada.
 */
public class FornecedorObject extends ClientePjObject {
}

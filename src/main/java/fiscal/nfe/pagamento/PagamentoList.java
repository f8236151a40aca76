package fiscal.nfe.pagamento;

/**
 * Um pagamento de RelacaoPag; nada o le ainda alem da lista.
 */
public class PagamentoList {

}

/*
 * Lets code written against GenericPrinter drive modeCupomFiscal: each call is forwarded one to
 * one to the matching modeCupomFiscal method, with the same arguments in the same order. Nothing
 * is stored here beyond the wrapped object, so the text builds up inside it and goes out only when
 * imprimir calls comandoImpressao.
 */
package impressao.legacy;

import impressao.service.impl.GenericPrinter;

/**
 * Impressora genérica sobre o texto montado por modeCupomFiscal.
 */
public class ModeCupomFiscalAdapter implements GenericPrinter {

    /**
     * Two adapters made over the same instance write into the same text.
     */
    private final modeCupomFiscal mode;

    /**
     * Starts a fresh modeCupomFiscal for a new document.
     */
    public ModeCupomFiscalAdapter() {
        this(new modeCupomFiscal());
    }

    public ModeCupomFiscalAdapter(modeCupomFiscal mode) {
        this.mode = mode;
    }

    @Override
    public void cabecalho() {
        mode.cabeçalho();
    }

    @Override
    public void documento(String titulo, String pedido) {
        mode.cabeçalhoDocumento(titulo, pedido);
    }

    @Override
    public void item(String codigo, String descricao, String quantidade, String un, String vlUn, String vlTotal,
            String desconto, String acrescimo, String vLiquido, String obs) {
        mode.itens(codigo, descricao, quantidade, un, vlUn, vlTotal, desconto, acrescimo, vLiquido, obs);
    }

    @Override
    public void total(String valorTotal, String desconto, String acrescimo, String subtotal) {
        mode.totalPedido(valorTotal, desconto, acrescimo, subtotal);
    }

    @Override
    public void pagamento(String codigo, String valor) {
        mode.pagamento(codigo, valor);
    }

    @Override
    public void troco(String valor) {
        mode.troco(valor);
    }

    @Override
    public void rodaPe(String cpf, String funcionario, String datahora, String caixa, String cliente, String endereco,
            String mensagem, String obs) {
        mode.rodaPe(cpf, funcionario, datahora, caixa, cliente, endereco, mensagem, obs);
    }

    /**
     * Only the method name changes: numero, cpf, parcela, valor and vencimento go straight to
     * duplicatas.
     */
    @Override
    public void duplicata(String numero, String cpf, String parcela, String valor, String vencimento) {
        mode.duplicatas(numero, cpf, parcela, valor, vencimento);
    }

    @Override
    public void linha(String texto) {
        mode.imprimir(texto);
    }

    @Override
    public void linhaJustificada(String esquerda, String direita) {
        mode.imprimirJustificado(esquerda, direita);
    }

    @Override
    public void imprimir() {
        mode.comandoImpressao();
    }
}

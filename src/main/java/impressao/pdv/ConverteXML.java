/*
 * Renders an order xml as text lines in a Swing list model rather than on paper. The constructor
 * does it all: it ties a modeCupomFiscal to the model, wraps both in the Tela printer, writes the
 * header, then lets OrcamentoXmlParser read the xml and call Tela for each part of the order.
 */
package impressao.pdv;

import impressao.legacy.modeCupomFiscal;
import impressao.service.OrcamentoXmlParser;
import impressao.service.impl.GenericPrinter;

import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Converte o xml do pedido nas linhas do cupom, no mesmo layout de modeCupomFiscal.
 */
public class ConverteXML {

    public enum TipoDeImpressao {
        TELA
    }

    /**
     * Na TELA, as linhas substituem o conteúdo do modelo.
     */
    public ConverteXML(String xml, TipoDeImpressao tipo, DefaultListModel<String> model)
            throws SAXException, IOException, ParserConfigurationException {
        modeCupomFiscal mode = new modeCupomFiscal();
        mode.detalhe(model);
        GenericPrinter tela = new Tela(mode, model);
        // The header is written here, before the parser runs, so it sits above the order body.
        tela.cabecalho();
        // Parse errors reach the caller through the constructor's declared exceptions.
        new OrcamentoXmlParser(xml, null).ler(tela);
    }

    /**
     * Escreve nas linhas da lista pelos métodos de tela de modeCupomFiscal.
     */
    private record Tela(modeCupomFiscal mode, DefaultListModel<String> model) implements GenericPrinter {

        @Override
        public void cabecalho() {
            mode.cabeçalhoTela();
        }

        @Override
        public void documento(String titulo, String pedido) {
            mode.corpoINFiscalTela(pedido);
        }

        @Override
        public void item(String codigo, String descricao, String quantidade, String un, String vlUn,
                String vlTotal, String desconto, String acrescimo, String vLiquido, String obs) {
            mode.itensTela(codigo, descricao, quantidade, un, vlUn, vlTotal, desconto, acrescimo, vLiquido, obs);
        }

        @Override
        public void total(String valorTotal, String desconto, String acrescimo, String subtotal) {
            mode.totalPedidoTela(valorTotal, desconto, acrescimo, subtotal);
        }

        @Override
        public void pagamento(String codigo, String valor) {
            mode.pagamentoTela(codigo, valor);
        }

        @Override
        public void troco(String valor) {
            mode.trocoTela(valor);
        }

        @Override
        public void rodaPe(String cpf, String funcionario, String datahora, String caixa, String cliente,
                String endereco, String mensagem, String obs) {
            mode.rodaPeTela(cpf, funcionario, datahora, caixa, cliente, endereco, mensagem, obs);
        }

        @Override
        public void duplicata(String numero, String cpf, String parcela, String valor, String vencimento) {
            // Collapses a duplicate into one line of number, installment and value, e.g. "12 1/3
            // 50,00"; cpf and due date are left out.
            linhaJustificada(numero + " " + parcela, valor);
        }

        @Override
        public void linha(String texto) {
            model.addElement(texto);
        }

        @Override
        public void linhaJustificada(String esquerda, String direita) {
            // Joins both sides with a single space, with no padding to a width.
            model.addElement(esquerda + " " + direita);
        }

        /**
         * Nothing to send: the lines are already in the model.
         */
        @Override
        public void imprimir() {
        }
    }
}

/*
 * Hands all parsing and line building to ConverteXML in TELA mode, which fills the given model,
 * and then calls execultar. If the conversion throws, execultar is not reached.
 */
package cadastro.equipamento_veiculo.legacy;

import impressao.pdv.ConverteXML;

import javax.swing.DefaultListModel;

/**
 * Monta as linhas de tela do xml de um pedido no modelo dado e então chama execultar, que as
 * exibe.
 */
public abstract class ExibirPedido {

    public ExibirPedido(DefaultListModel<String> model, String xml) throws Exception {
        new ConverteXML(xml, ConverteXML.TipoDeImpressao.TELA, model);
        execultar();
    }

    public abstract void execultar();
}

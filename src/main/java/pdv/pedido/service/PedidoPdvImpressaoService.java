/*
 * Turns an order or receipt XML into output through Imprimir. The output can be a print dialog on
 * a JavaFX stage, a PDF that is saved and then opened, or a PDF that is saved and sent by e-mail.
 * Each method builds a ParametroImpressao from the target and the XML and hands it on.
 */
package pdv.pedido.service;

import ajuste.email.service.EnviarEmailOrcamentoService;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.awt.Desktop;
import java.nio.file.Path;

import javafx.stage.Stage;

/**
 * Impressão, PDF e e-mail dos pedidos e cupons consultados no PDV.
 */
public class PedidoPdvImpressaoService {

    public void imprimir(Stage stage, Integer idPedido, String xml, AlvoImpressao alvo, String titulo)
            throws Exception {
        // The title is set only on the print path. The PDF and e-mail methods build their
        // parameter without one.
        ParametroImpressao p = new ParametroImpressao(alvo, xml);
        p.setTitulo(titulo);
        new Imprimir(stage, "Impressão N." + idPedido, p);
    }

    /**
     * Salva em nome.pdf na pasta do sistema e abre.
     */
    public void PDF(String xml, AlvoImpressao alvo, String nome) throws Exception {
        Path arquivo = Imprimir.salvarPdf(new ParametroImpressao(alvo, xml), nome + ".pdf");
        if (Desktop.isDesktopSupported()) {
            Imprimir.abrirArquivo(arquivo.toFile());
        }
    }

    /**
     * Gera Pedido.pdf sem abrir e o envia ao e-mail informado.
     */
    public void email(String xml, String email, AlvoImpressao alvo) throws Exception {
        Path arquivo = Imprimir.salvarPdf(new ParametroImpressao(alvo, xml), "Pedido.pdf");
        new EnviarEmailOrcamentoService(email, arquivo.getFileName().toString());
    }
}

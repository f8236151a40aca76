package financeiro.nfc.controller;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeCartaCorrecaoDados;
import financeiro.nfc.model.NfeConsultaDados;
import financeiro.nfc.model.NfeDocumentoImpressao;
import financeiro.nfc.model.NfeEmailEnvio;
import financeiro.nfc.model.NfeServidorLinha;
import financeiro.nfc.service.NfeDanfeService;
import financeiro.nfc.service.NfeServidorExcelService;
import fiscal.certificado.VerificarValidadeCertificado;
import fiscal.nfe.EnviaNfe;
import fiscal.nfe.EnviarEmailNFe;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.HttpServicoNfe;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ListRespostaSefaz;
import fiscal.nfe.RespostaSefaz;
import fiscal.nfe.StatusServico;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Actions on the NFC-e server table: printing, e-mail, SEFAZ consultation, correction letter,
 * number voiding, contingency and Excel export. Every action reports errors through Alerta instead
 * of throwing.
 */
public class NfcController {

    private Stage stage;
    private HttpServicoNfe httpServico;

    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final NfeDanfeService nfeDanfeService = new NfeDanfeService();
    private final NfeServidorExcelService nfeServidorExcelService = new NfeServidorExcelService();

    @FXML private AnchorPane painelcorpo1;
    @FXML private ToggleButton btContigencia;

    @FXML private TableView<NfeServidorLinha> tabelaServidor;
    @FXML private TextField txChave;

    @FXML private TextField txEmail2;

    private void imprimirDanfe() {
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Imprimir DANFE", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        try {
            StringBuilder mensagens = new StringBuilder();

            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();

                // Authorized notes print from the sent XML alone. Corrected and cancelled notes
                // also need their events.
                if ("Autorizada".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.imprimirDanfe(stage(), "Impressao DANFE", documento.getXmlEnvio());
                    continue;
                }

                if ("Carta de correção".equals(situacao) || "Cancelada".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.imprimirDanfe(stage(), "Impressao DANFE",
                            documento.getXmlEnvio(), documento.getEventos());
                    continue;
                }

                // Non-printable notes are collected into one message instead of one alert each.
                mensagens.append("A nota Serie: ").append(nota.getSerie())
                        .append(" Numero: ").append(nota.getNumero())
                        .append(" Nao esta autorizada para impressao\n");
            }

            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Imprimir DANFE", mensagens.toString());
            }

            // The table is reloaded even when nothing was printed.
            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao imprimir DANFE", e.getMessage());
        }
    }

    private void enviarEmailEdicao() {
        try {
            String chave = texto(txChave);
            if (chave.isBlank()) {
                Alerta.mostrarAlerta(owner(), "Enviar e-mail", "Chave da NF-e não encontrada.");
                return;
            }

            int idNfe = nfeServidorDao.buscarIdPorChave(chave);
            NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(idNfe);
            NfeEmailEnvio dadosEmail = nfeServidorDao.buscarDadosEnvioEmail(idNfe);

            // The e-mail files are prepared before asking for the address, so they exist even if
            // the user cancels.
            nfeDanfeService.prepararArquivosEmail(documento);

            // A txEmail2 value shorter than 5 characters falls back to the stored address. For
            // example, "a@b" (3 characters) uses the stored one.
            String emailInicial = texto(txEmail2).length() < 5
                    ? dadosEmail.getEmailInicial()
                    : texto(txEmail2);
            String email = Alerta.pedirTexto(owner(), "Enviar e-mail",
                    "E-mail do destinatário " + dadosEmail.getRazaoSocial(), "E-mail:",
                    emailInicial.toLowerCase(Locale.ROOT).trim());

            if (email != null) {
                // The address must exceed 5 characters after trimming. Cancelling the dialog
                // (null) shows "não enviado".
                if (email.trim().length() > 5) {
                    // The note is marked as sent only after constructing EnviarEmailNFe returns
                    // without throwing.
                    new EnviarEmailNFe(email.trim(), dadosEmail.getChave());
                    nfeServidorDao.marcarEmailEnviado(idNfe);
                    Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail enviado com sucesso");
                }
            } else {
                Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail não enviado");
            }

            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Enviar e-mail", "ERRO: " + e.getMessage());
        }
    }

    private void enviarEmail() {
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Enviar e-mail", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        // Any exception stops the remaining notes. Notes already sent stay marked.
        try {
            StringBuilder mensagens = new StringBuilder();

            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();

                // Cancelled notes are printable but not e-mailed. Only "Autorizada" and "Carta de
                // correção" pass this check.
                if (!"Autorizada".equals(situacao) && !"Carta de correção".equals(situacao)) {
                    mensagens.append("A nota Serie: ").append(nota.getSerie())
                            .append(" Número: ").append(nota.getNumero())
                            .append(" Não está autorizada para ser enviada por e-mail\n");
                    continue;
                }

                NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                NfeEmailEnvio dadosEmail = nfeServidorDao.buscarDadosEnvioEmail(nota.getIdNfe());

                nfeDanfeService.prepararArquivosEmail(documento);

                String email = Alerta.pedirTexto(owner(), "Enviar e-mail",
                        "E-mail do destinatário " + dadosEmail.getRazaoSocial(), "E-mail:",
                        dadosEmail.getEmailInicial().toLowerCase(Locale.ROOT).trim());

                // Cancelling the dialog skips this note quietly and moves on to the next one.
                if (email == null) {
                    continue;
                }
                if (email.trim().length() > 5) {
                    new EnviarEmailNFe(email.trim(), dadosEmail.getChave());
                    nfeServidorDao.marcarEmailEnviado(nota.getIdNfe());
                    Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail enviado com sucesso");
                    continue;
                }

                Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail não enviado");
            }

            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Enviar e-mail", mensagens.toString());
            }

            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao enviar e-mail", e.getMessage());
        }
    }

    private void consultarStatusServico() {
        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();
            String resposta = new StatusServico().verificaStatusServico(httpServico);
            Alerta.mostrarInfo(owner(), "Status Servico", resposta);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao consultar Status Servico", e.getMessage());
        }
    }

    private void inutilizarNumero() {
        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();
            new JanelaAuxiliar(stage())
                .show("Inutilizar numeração nota", "/fxml/nfe/inutilizarNfce.fxml",
                    controller -> controller.configurarNfe(httpServico, this::carregarNotas));
        } catch (Exception e) {
            // Exceptions with a null or blank message are swallowed without any alert.
            if (e.getMessage() == null || e.getMessage().isBlank()) {
                return;
            }
            Alerta.mostrarAlerta(owner(), "Erro ao abrir tela", e.getMessage());
        }
    }

    private void consultarNfe() {
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Consulta NFe", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();

            EnviaNfe enviaNFe = new EnviaNfe();
            StringBuilder mensagemRetorno = new StringBuilder();

            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();

                // Only notes "Em processamento" or "Rejeitada" are consulted. Other selected notes
                // are skipped without any message.
                if (!"Em processamento".equals(situacao) && !"Rejeitada".equals(situacao)) {
                    continue;
                }

                NfeConsultaDados dados = nfeServidorDao.buscarDadosConsulta(nota.getIdNfe());

                // This inner catch keeps one failing note from stopping the consultation of the
                // rest. The error is shown per note.
                try {
                    RespostaSefaz respostaSefaz = enviaNFe.consultaEnvioNfe(dados.getRecibo(),
                            dados.getXmlEnvio(), httpServico);

                    tratarRetornoConsulta(dados, respostaSefaz, mensagemRetorno);
                } catch (Exception ex) {
                    System.err.println(ex);
                    Alerta.mostrarAlerta(owner(), "Consulta NFe", "ERRO3:" + ex.getMessage());
                }
            }

            // The table is reloaded only if at least one note appended a SEFAZ reply.
            if (mensagemRetorno.length() > 2) {
                Alerta.mostrarInfo(owner(), "Consulta NFe", mensagemRetorno.toString(), 700);
                carregarNotas();
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao consultar NFe", e.getMessage());
        }
    }

    private void tratarRetornoConsulta(NfeConsultaDados dados, RespostaSefaz respostaSefaz,
                                        StringBuilder mensagemRetorno) throws Exception {
        mensagemRetorno.append("***Retorno SEFAZ nota série: ").append(dados.getSerie())
                .append(" numero: ").append(dados.getNumero())
                .append(" ***\n");

        mensagemRetorno.append("Cód ").append(respostaSefaz.getcStat())
                .append(" : ").append(respostaSefaz.getxMotivo()).append("\n");

        if (respostaSefaz.getcMsg() != null) {
            mensagemRetorno.append("Cód ").append(respostaSefaz.getcMsg())
                    .append(" : ").append(respostaSefaz.getxMsg()).append("\n");
        }

        // Code 104 hands the per-note result to tratarLoteProcessado. Code 105 leaves the note's
        // status untouched, so it can be consulted again. Any other code marks the note rejected.
        if ("104".equals(respostaSefaz.getcStat())) {
            tratarLoteProcessado(dados, respostaSefaz, mensagemRetorno);
        } else if (!"105".equals(respostaSefaz.getcStat())) {
            nfeServidorDao.marcarNfeRejeitada(dados.getIdNfe());
        }
    }

    private void tratarLoteProcessado(NfeConsultaDados dados, RespostaSefaz respostaSefaz,
                                      StringBuilder mensagemRetorno) throws Exception {
        // Acts only when exactly one result comes back. Otherwise nothing is appended or stored,
        // and the note keeps its current situation.
        if (respostaSefaz.size() != 1) {
            return;
        }

        ListRespostaSefaz retorno = respostaSefaz.get(0);

        if (retorno.isAutorizado()) {
            String xmlProc = retorno.getXmlProc();
            // The temporary files are written from the processed XML before the database is
            // updated. If writing them throws, the note is not marked authorized.
            nfeDanfeService.salvarArquivosTemporarios(xmlProc);
            nfeServidorDao.marcarNfeAutorizada(dados.getIdNfe(), xmlProc,
                    retorno.getDhRecbto(), retorno.getnProt());
        } else {
            nfeServidorDao.marcarNfeRejeitada(dados.getIdNfe(), retorno.getDhRecbto());
        }

        mensagemRetorno.append("Cód ").append(retorno.getcStar())
                .append(" : ").append(retorno.getxMotivo()).append("\n");
    }

    private void duplicarNota() {
        // Uses only the focused row, not the whole multiple selection.
        NfeServidorLinha nota = notaSelecionadaServidor();
        if (nota == null) {
            Alerta.mostrarAlerta(owner(), "Duplicar", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }
        exibirPainelEdicao();
        prepararNovaNfe();
        carregarNotaEdicao(nota.getIdNfe(), true);
    }

    private NfeServidorLinha notaSelecionadaServidor() {
        // Returns null when the table was not injected, which callers treat as no selection.
        if (tabelaServidor == null) {
            return null;
        }
        return tabelaServidor.getSelectionModel().getSelectedItem();
    }

    private void cartaCorrecao() {
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Carta correção", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            // The field must be set before abrirCartaCorrecao, because the window callback reads
            // httpServico from this field.
            httpServico = criarHttpServicoNfe();

            Iterator<NfeServidorLinha> iterator = selecionadas.iterator();
            if (!iterator.hasNext()) {
                return;
            }

            // Apenas a primeira nota selecionada é considerada
            NfeServidorLinha nota = iterator.next();
            String situacao = nota.getSituacao();
            if (!"Autorizada".equals(situacao) && !"Carta de correção".equals(situacao)) {
                Alerta.mostrarInfo(owner(), "Carta correção", "Nota não autorizada");
                carregarNotas();
                return;
            }

            abrirCartaCorrecao(nota);

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro carta correção", "ERRO: " + e.getMessage());
        }
    }

    private void abrirCartaCorrecao(NfeServidorLinha nota) throws Exception {
        NfeCartaCorrecaoDados dados = nfeServidorDao.buscarDadosCartaCorrecao(nota.getIdNfe());
        ListDadosEmitente dadosEmitente = FiscalContext.listDadosEmitente;
        // An empty CNPJ is passed when no issuer data is loaded yet.
        String cnpj = dadosEmitente == null ? "" : dadosEmitente.getCnpj();

        new JanelaAuxiliar(stage())
                .show("Carta de correção", "/fxml/nfe/cartaCorrecao.fxml",
                        controller -> controller.inicializar(httpServico, cnpj, dados, this::carregarNotas));
    }

    private void imprimirEspelho() {
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Espelho", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        try {
            StringBuilder mensagens = new StringBuilder();
            for (NfeServidorLinha nota : selecionadas) {
                // Only notes still "Em Edição" get a preview. All others are listed in one
                // message.
                if ("Em Edição".equals(nota.getSituacao())) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.imprimirEspelho(documento.getXmlEnvio());
                } else {
                    mensagens.append("A nota Serie: ").append(nota.getSerie())
                            .append(" Numero: ").append(nota.getNumero())
                            .append(" Nao esta em edicao para ser realizado o espelho\n");
                }
            }

            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Espelho", mensagens.toString());
            }
            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao imprimir espelho", e.getMessage());
        }
    }

    private void exportarExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha excel (*.xls)", "*.xls"));

        // The Desktop folder is used only if it exists. Otherwise the chooser keeps its default
        // directory.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            fileChooser.setInitialDirectory(desktop);
        }

        File destino = fileChooser.showSaveDialog(owner());
        if (destino != null) {
            exportarPlanilhaServidor(garantirExtensao(destino, ".xls"));
        }
    }

    private void exportarPlanilhaServidor(File destino) {
        try {
            // A copy of the table items is passed, so the export works on a fixed list.
            nfeServidorExcelService.exportar(destino, new ArrayList<>(tabelaServidor.getItems()));
            Alerta.mostrarInfo(owner(), "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao gerar Excel!", e.getMessage());
        }
    }

    /**
     * The suffix check ignores case. For example, "notas.XLS" is kept, "notas" becomes
     * "notas.xls", and "notas.xlsx" becomes "notas.xlsx.xls".
     */
    private File garantirExtensao(File arquivo, String extensao) {
        String nome = arquivo.getName().toLowerCase(Locale.ROOT);
        if (nome.endsWith(extensao.toLowerCase(Locale.ROOT))) {
            return arquivo;
        }
        return new File(arquivo.getAbsolutePath() + extensao);
    }

    private void alternarContigencia() {
        try {
            httpServico = criarHttpServicoNfe();
            String mensagem = btContigencia.isSelected() ? "Servidor SVC-RS Habilitado"
                    : "Servidor SVC-RS Desabilitado";
            Alerta.mostrarInfo(owner(), "Contingencia", mensagem);
        } catch (Exception e) {
            // On failure the toggle goes back to unselected, so later services are not built in
            // contingency mode.
            btContigencia.setSelected(false);
            Alerta.mostrarAlerta(owner(), "Erro ao alterar contingencia", e.getMessage());
        }
    }

    private boolean garantirCertificadoSelecionado() {
        return garantirCertificadoSelecionado(false);
    }

    /**
     * Returns false whenever it opens the certificate window, so the user has to start the action
     * again. The one-argument form never checks expiry.
     */
    private boolean garantirCertificadoSelecionado(boolean validarVencimento) {
        if (FiscalContext.obterCertificado() == null) {
            abrirCertificadoDigital();
            return false;
        }

        if (validarVencimento && VerificarValidadeCertificado.certificadoVencido) {
            boolean informarNovo = Alerta.confirmar(owner(),
                    "ERRO: Certificado Digital vencido!\nDeseja informar um novo certificado digital?");
            if (informarNovo) {
                // The certificate and the expired flag are cleared before the window opens, so it
                // starts without the old certificate.
                FiscalContext.atualizarCertificado(null);
                VerificarValidadeCertificado.certificadoVencido = false;
                abrirCertificadoDigital();
            }
            return false;
        }

        return true;
    }

    private void abrirCertificadoDigital() {
        abrirTela("Certificado", "/fxml/nfe/certificado.fxml");
    }

    private void abrirTela(String titulo, String fxml) {
        try {
            new JanelaAuxiliar(stage()).show(titulo, fxml);
        } catch (Exception e) {
            // Same rule as inutilizarNumero: a blank or null message means no alert.
            if (e.getMessage() == null || e.getMessage().isBlank()) {
                return;
            }
            Alerta.mostrarAlerta(owner(), "Erro ao abrir tela", e.getMessage());
        }
    }

    /**
     * Rebuilt on every action, so the current contingency toggle is always used. A missing issuer
     * is created empty and stored in FiscalContext for later calls.
     */
    private HttpServicoNfe criarHttpServicoNfe() throws Exception {
        ListDadosEmitente dadosEmitente = FiscalContext.listDadosEmitente;
        if (dadosEmitente == null) {
            dadosEmitente = new ListDadosEmitente();
            FiscalContext.atualizarDadosEmitente(dadosEmitente);
        }
        return new HttpServicoNfe(dadosEmitente.getUf(), 0, btContigencia.isSelected());
    }

    private void informarPendente(String acao, String detalhe) {
        Alerta.mostrarInfo(owner(), "Migracao pendente: " + acao, detalhe);
    }

    /**
     * Caches the Stage on first use, taken from the panel's window. This returns null while the
     * panel has no scene or its window is not a Stage.
     */
    private Stage stage() {
        if (stage != null) {
            return stage;
        }
        Window window = owner();
        if (window instanceof Stage) {
            stage = (Stage) window;
        }
        return stage;
    }

    /**
     * Prefers the cached stage. Returns null before the panel is attached to a scene, so dialogs
     * then open without an owner.
     */
    private Window owner() {
        if (stage != null) {
            return stage;
        }
        if (painelcorpo1 != null && painelcorpo1.getScene() != null) {
            return painelcorpo1.getScene().getWindow();
        }
        return null;
    }
}

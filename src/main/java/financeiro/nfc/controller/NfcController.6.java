package financeiro.nfc.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeCancelamentoDados;
import financeiro.nfc.model.NfeSalvarDados;
import financeiro.nfc.service.NfeDanfeService;
import financeiro.nfc.service.NfeXmlRecusadoService;
import financeiro.nfc.service.NfeXmlService;

import fiscal.certificado.AssinaturaXML;
import fiscal.nfe.CancelaNfe;
import fiscal.nfe.EnviaNfe;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.HttpServicoNfe;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.RespostaSefaz;
import fiscal.nfe.SefazTimeoutException;
import fiscal.nfe.StatusAutorizacaoNfe;
import fiscal.nfe.ValidaXmlNfe;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class NfcController {

    private record CertificadoCancelamentoDiagnostico(
        String documento,
        String origemDocumento,
        String documentoIcpBrasil,
        String alias,
        String titular,
        String subject,
        String emissor,
        String serialHex,
        String validoDe,
        String validoAte,
        String algoritmoAssinatura,
        String algoritmoChavePublica,
        int versaoX509
    ) {

        /**
         * versaoX509 is 0 and origemDocumento is "nao identificado", so an empty diagnostic can be
         * told apart from a read certificate.
         */
        private static CertificadoCancelamentoDiagnostico vazio(String alias) {
            return new CertificadoCancelamentoDiagnostico(
                "", "nao identificado", "", alias, "", "", "", "", "", "", "", "", 0);
        }
    }

    private HttpServicoNfe httpServico;
    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final NfeDanfeService nfeDanfeService = new NfeDanfeService();
    private String status = "";
    private int idNfeAtual = 0;
    private int cNF = 0;
    private String xmlAutorizado = "";
    private boolean abrirCertificadoDepoisRespostaCancelamento;

    @FXML private TextField txNumeroCopia;
    @FXML private TextField txChave;
    @FXML private TextField txSerie1;
    @FXML private TextField txNumero1;
    @FXML private CheckBox jCheckBox2;
    @FXML private TextField txPlaca;
    @FXML private ComboBox<?> txUF8;
    @FXML private TextField txRNTC;
    @FXML private TextField txPlaca1;
    @FXML private ComboBox<?> txUF9;
    @FXML private TextField txRNTC1;
    @FXML private Button jButton5;
    @FXML private TableView<List<String>> tabelaReboque;
    @FXML private TextField txBalsa;
    @FXML private TextField txVagao;

    /**
     * This only acts when the checkbox is selected. Unselecting it leaves the fields as they were.
     * txVagao is editable only while the checkbox itself is enabled.
     */
    private void aplicarRadioVagao() {
        if (jCheckBox2 != null && jCheckBox2.isSelected()) {
            boolean editavel = !jCheckBox2.isDisable();
            texto(txPlaca, "");
            texto(txRNTC, "");
            texto(txBalsa, "");
            habilitar(txPlaca, false);
            habilitar(txUF8, false);
            habilitar(txRNTC, false);
            habilitar(jButton5, false);
            habilitar(txBalsa, false);
            habilitar(txVagao, editavel);
            habilitar(txPlaca1, false);
            habilitar(txUF9, false);
            habilitar(txRNTC1, false);
            habilitar(tabelaReboque, false);
        }
    }

    /**
     * A null or blank reply shows no alert, but the note list is reloaded in every case.
     */
    private void enviarNfeEdicao() {
        long inicioEnvio = System.nanoTime();
        debugEnvioNFe("clique recebido serie=" + texto(txSerie1)
            + " numero=" + texto(txNumero1)
            + " idNfe=" + idNfeAtual
            + " status=" + status, inicioEnvio);
        String resposta = enviandoNotaSefaz();
        debugEnvioNFe("rotina de envio retornou respostaPreenchida="
            + (resposta != null && !resposta.isBlank()), inicioEnvio);
        if (resposta != null && !resposta.isBlank()) {
            Alerta.mostrarInfo(owner(), "Enviar NF-e", resposta, 700);
        }
        debugEnvioNFe("antes de recarregar notas", inicioEnvio);
        carregarNotas();
        debugEnvioNFe("fim", inicioEnvio);
    }

    private String enviandoNotaSefaz() {
        long inicioEnvio = System.nanoTime();
        debugEnvioNFe("antes de garantir certificado sem bloqueio no banco", inicioEnvio);
        // The certificate is resolved before any database lock is requested, so a certificate
        // prompt never runs while the lock is held. A null return means no alert and no lock.
        if (!garantirCertificadoSelecionado(true)) {
            debugEnvioNFe("certificado nao selecionado; envio interrompido", inicioEnvio);
            return null;
        }
        debugEnvioNFe("certificado disponivel", inicioEnvio);

        int serieNotaNumero = inteiro(txSerie1);
        int numeroNotaNumero = inteiro(txNumero1);
        debugEnvioNFe("antes de solicitar bloqueio no banco serie=" + serieNotaNumero
            + " numero=" + numeroNotaNumero, inicioEnvio);

        // The series/number reservation covers renumbering, validation and saving. An
        // EnvioNfeEmAndamentoException here means another send holds it, and its message goes to
        // the user unchanged.
        try (NfeServidorDao.BloqueioEnvioNfe bloqueio =
            nfeServidorDao.bloquearNumeroParaEnvio(serieNotaNumero, numeroNotaNumero)) {
            debugEnvioNFe("bloqueio do banco adquirido", inicioEnvio);
            debugEnvioNFe("antes de verificar numeracao existente", inicioEnvio);
            ajustarNumeracaoSeNotaJaExiste(bloqueio, serieNotaNumero, numeroNotaNumero);
            debugEnvioNFe("verificacao de numeracao concluida numeroAtual="
                + texto(txNumero1), inicioEnvio);

            // Status "0" saves a new record and also checks serial/number duplication. Status "-1"
            // resaves the record being edited. Any other status skips saving and only transmits if
            // it is already "1".
            if ("0".equals(status)) {
                debugEnvioNFe("antes de validar requisitos de nova nota", inicioEnvio);
                if (!verificarRequisito() || !verificarDuplicidadeSerialNum()) {
                    debugEnvioNFe("validacao de requisitos interrompeu o envio", inicioEnvio);
                    return null;
                }
                debugEnvioNFe("requisitos validados; antes de salvar nova nota", inicioEnvio);
                if (!salvarDadosServidor(true)) {
                    debugEnvioNFe("salvamento da nova nota retornou falso", inicioEnvio);
                    return null;
                }
                status = "1";
                setarBotoesEdicao();
                debugEnvioNFe("nova nota salva", inicioEnvio);
            } else if ("-1".equals(status)) {
                debugEnvioNFe("antes de validar requisitos da nota em edicao", inicioEnvio);
                if (!verificarRequisito()) {
                    debugEnvioNFe("validacao da nota em edicao interrompeu o envio", inicioEnvio);
                    return null;
                }
                debugEnvioNFe("requisitos validados; antes de salvar nota em edicao", inicioEnvio);
                if (!salvarDadosServidor(false)) {
                    debugEnvioNFe("salvamento da nota em edicao retornou falso", inicioEnvio);
                    return null;
                }
                status = "1";
                setarBotoesEdicao();
                debugEnvioNFe("nota em edicao salva", inicioEnvio);
            }

            if ("1".equals(status)) {
                // Serie and number are read again because ajustarNumeracaoSeNotaJaExiste may have
                // changed txNumero1 under the reservation.
                int serieEnvio = inteiro(txSerie1);
                int numeroEnvio = inteiro(txNumero1);
                debugEnvioNFe("nota pronta; antes de adquirir bloqueio especifico serie=" + serieEnvio
                    + " numero=" + numeroEnvio, inicioEnvio);
                // The note lock is taken before the series reservation is released, so there is no
                // gap where this number is unlocked. Other sends on the same series can start once
                // line 183 runs, while this note is still transmitting.
                try (NfeServidorDao.BloqueioNotaEnvioNfe bloqueioNota =
                    nfeServidorDao.bloquearNotaParaEnvio(serieEnvio, numeroEnvio)) {
                    debugEnvioNFe("bloqueio especifico da nota adquirido; "
                        + "liberando reserva da serie", inicioEnvio);
                    // This explicit close runs while the try-with-resources that opened the series
                    // reservation is still active, so close() runs again on exit.
                    // BloqueioEnvioNfe.close must therefore tolerate being called twice.
                    bloqueio.close();
                    debugEnvioNFe("reserva da serie liberada; iniciando transmissao concorrente",
                        inicioEnvio);
                    return prontoParaEnviar(bloqueioNota);
                }
            }
            debugEnvioNFe("envio encerrado sem transmitir status=" + status, inicioEnvio);
            return null;
        } catch (NfeServidorDao.EnvioNfeEmAndamentoException e) {
            debugEnvioNFe("envio nao iniciado: " + e.getMessage(), inicioEnvio);
            return e.getMessage();
        } catch (Exception e) {
            debugEnvioNFe("ERRO " + e.getClass().getName() + ": " + e.getMessage(), inicioEnvio);
            e.printStackTrace(System.err);
            System.err.flush();
            return "ERRO ALRA4185:" + e.getMessage();
        }
    }

    /**
     * This only acts when the reserved number is already authorized. The next free number is
     * chosen under the same reservation. An existing pending record is renumbered in place; if
     * that fails, the note is saved again as new. With idNfeAtual 0 only the fields change, and
     * the later status "0" flow does the save.
     */
    private void ajustarNumeracaoSeNotaJaExiste(NfeServidorDao.BloqueioEnvioNfe bloqueio,
        int serie, int numeroAnterior) throws Exception {
        if (!bloqueio.isJaAutorizada()) {
            return;
        }

        int novoNumero = nfeServidorDao.proximoNumeroDisponivel(bloqueio, serie, numeroAnterior);
        boolean registroPendenteRenumerado = idNfeAtual > 0
            && nfeServidorDao.renumerarNfePendente(bloqueio, idNfeAtual, serie, novoNumero);

        texto(txNumero1, formatarNumero(novoNumero, 9));
        texto(txNumeroCopia, formatarNumero(novoNumero, 9));

        // Without this save, a record that could not be renumbered would stay on the authorized
        // number.
        if (idNfeAtual > 0 && !registroPendenteRenumerado) {
            if (!salvarDadosServidor(true)) {
                throw new Exception("Nao foi possivel preservar a NF-e na nova numeracao");
            }
            status = "1";
            setarBotoesEdicao();
        }
    }

    private String prontoParaEnviar(NfeServidorDao.BloqueioNotaEnvioNfe bloqueioNota) {
        long inicioEnvio = System.nanoTime();
        debugEnvioNFe("prontoParaEnviar inicio", inicioEnvio);
        try {
            debugEnvioNFe("antes de criar configuracao dos servicos SEFAZ", inicioEnvio);
            httpServico = criarHttpServicoNfe();
            debugEnvioNFe("configuracao SEFAZ criada ambiente=" + httpServico.getAmbiente()
                + " uf=" + httpServico.getIdUF(), inicioEnvio);
            debugEnvioNFe("antes de preparar campos IBS/CBS", inicioEnvio);
            colocarIBSCampo();
            debugEnvioNFe("campos IBS/CBS preparados; antes de montar dados", inicioEnvio);
            NfeSalvarDados dados = montarDadosSalvar();
            debugEnvioNFe("dados montados; antes de gerar XML", inicioEnvio);
            NfeXmlService.Resultado xmlGerado = new NfeXmlService().gerar(dados, httpServico);

            cNF = xmlGerado.getCodigoNumerico();
            String chaveGerada = xmlGerado.getChave();
            String xmlDeEnvio = xmlGerado.getXmlEnvio();
            debugEnvioNFe("XML gerado chave=" + chaveGerada
                + " tamanho=" + (xmlDeEnvio == null ? 0 : xmlDeEnvio.length()), inicioEnvio);
            debugEnvioNFe("antes de assinar XML", inicioEnvio);

            // The reference is "#" + chaveGerada, so getChave must return exactly the Id attribute
            // value of infNFe, or the signature will not cover the element.
            String arquivo = AssinaturaXML.assinaXML(
                xmlDeEnvio,
                FiscalContext.obterCertificado().getAlias(),
                FiscalContext.obterCertificado().getKs(),
                FiscalContext.obterCertificado().getSenha(),
                "#" + chaveGerada,
                "NFe",
                "infNFe",
                "Id");
            debugEnvioNFe("XML assinado; antes de validar XSD", inicioEnvio);

            // Validation runs on the signed XML, the same text that is transmitted, and any
            // failure here stops the send before status changes.
            try {
                new ValidaXmlNfe().validaXmlEnvio(arquivo);
                debugEnvioNFe("validacao XSD concluida", inicioEnvio);
            } catch (Exception e) {
                throw new Exception("Erro na validacao do XML\n" + e.getMessage());
            }

            // Status "2" is set before transmission and is not reset on timeout or error, so the
            // screen keeps showing an in-flight note whose outcome may be unknown.
            status = "2";
            setarBotoesEdicao();
            // Serie and number are captured before sending. Later updates of the screen compare
            // against them, because the user may load another note during the call.
            String serieNota = texto(txSerie1);
            String numeroNota = texto(txNumero1);

            try {
                debugEnvioNFe("antes de validar bloqueio individual ativo", inicioEnvio);
                // The lock is checked immediately before the SEFAZ call. If it is no longer held,
                // the exception is caught below and nothing is sent.
                bloqueioNota.validarAtivo();
                debugEnvioNFe("antes de chamar autorizacao SEFAZ serie=" + serieNota
                    + " numero=" + numeroNota, inicioEnvio);
                RespostaSefaz respostaSefaz = new EnviaNfe().enviaNfe(arquivo, httpServico);
                debugEnvioNFe("retorno da SEFAZ recebido cStat=" + respostaSefaz.getcStat()
                    + " infProtCStat=" + respostaSefaz.getInfProtCStat(), inicioEnvio);
                debugEnvioNFe("antes de processar e persistir retorno", inicioEnvio);
                return tratarRetornoEnvioNfe(respostaSefaz, chaveGerada, serieNota, numeroNota, arquivo);
            } catch (SefazTimeoutException ex) {
                debugEnvioNFe("TIMEOUT na autorizacao; resultado fiscal incerto: "
                    + ex.getMessage(), inicioEnvio);
                ex.printStackTrace(System.err);
                System.err.flush();
                return mensagemTimeoutSefaz(serieNota, numeroNota, chaveGerada);
            } catch (Exception ex) {
                debugEnvioNFe("ERRO na autorizacao " + ex.getClass().getName() + ": "
                    + ex.getMessage(), inicioEnvio);
                ex.printStackTrace(System.err);
                System.err.flush();
                return "ERRO ALRA4861:" + ex.getMessage();
            }
        } catch (Exception e) {
            debugEnvioNFe("ERRO na preparacao " + e.getClass().getName() + ": "
                + e.getMessage(), inicioEnvio);
            e.printStackTrace(System.err);
            System.err.flush();
            return "ERRO ALRA4184:" + e.getMessage() + "\n" + e;
        }
    }

    /**
     * The text states that the locks were released, which holds only because this is returned from
     * inside both try-with-resources blocks.
     */
    static String mensagemTimeoutSefaz(String serie, String numero, String chave) {
        return "A SEFAZ não respondeu no tempo esperado."
            + "\nO resultado da NF-e série " + serie + ", número " + numero
            + " é incerto."
            + "\nOs bloqueios da nota e da série foram liberados automaticamente."
            + "\n\nNão envie novamente antes de consultar a NF-e pela chave:"
            + "\n" + chave;
    }

    /**
     * Durations are measured from the start passed in, and each method takes its own start, so
     * times are per method, not per click. Output is flushed to stderr so it interleaves with the
     * stack traces printed there.
     */
    private void debugEnvioNFe(String etapa, long inicioNanos) {
        long duracaoMs = (System.nanoTime() - inicioNanos) / 1_000_000L;
        System.err.println("[NFE ENVIO] etapa=" + etapa
            + " duracaoMs=" + duracaoMs
            + " thread=" + Thread.currentThread().getName()
            + " fxThread=" + Platform.isFxApplicationThread());
        System.err.flush();
    }

    private String tratarRetornoEnvioNfe(RespostaSefaz respostaSefaz, String chaveGerada,
        String serieNota, String numeroNota, String xmlEnviado) throws Exception {
        StringBuilder mensagemRetorno = new StringBuilder();
        mensagemRetorno.append("***Retorno SEFAZ nota série: ").append(serieNota)
            .append(" numero: ").append(numeroNota).append(" ***\n");
        mensagemRetorno.append("Cód ").append(respostaSefaz.getcStat())
            .append(" : ").append(respostaSefaz.getxMotivo()).append("\n");

        if (respostaSefaz.getcMsg() != null) {
            mensagemRetorno.append("Cód ").append(respostaSefaz.getcMsg())
                .append(" : ").append(respostaSefaz.getxMsg()).append("\n");
        }

        // Only for cStat 104 or 150 is the per-note result in infProt read. Any other cStat leaves
        // the record and status untouched and only returns the message.
        if ("104".equals(respostaSefaz.getcStat()) || "150".equals(respostaSefaz.getcStat())) {
            mensagemRetorno.append("Cód ").append(respostaSefaz.getInfProtCStat())
                .append(" : ").append(respostaSefaz.getInfProtXMotivo()).append("\n");

            if (StatusAutorizacaoNfe.autorizada(respostaSefaz.getInfProtCStat())) {
                xmlAutorizado = respostaSefaz.getInfXmlProc();
                // Temporary files are written before the record is marked authorized. If the
                // marking throws, the files remain and the status stays "2".
                nfeDanfeService.salvarArquivosTemporarios(xmlAutorizado);
                nfeServidorDao.marcarNfeAutorizadaEnvio(idNfeAtual, chaveGerada,
                    respostaSefaz.getInfnProt(), xmlAutorizado);
                // The screen is updated only if it still shows the note that was sent. The
                // database is updated either way.
                if (texto(txNumero1).equals(numeroNota)) {
                    status = "4";
                    texto(txChave, chaveGerada);
                    setarBotoesEdicao();
                }
            } else {
                // A failure to save the rejected XML is reported in the message but does not
                // prevent marking the note as rejected.
                try {
                    Path arquivoRecusado = new NfeXmlRecusadoService()
                        .salvar(xmlEnviado, serieNota, numeroNota);
                    mensagemRetorno.append("XML enviado salvo em: ")
                        .append(arquivoRecusado).append('\n');
                } catch (Exception e) {
                    mensagemRetorno.append("Nao foi possivel salvar o XML recusado: ")
                        .append(e.getMessage()).append('\n');
                    System.err.println("[NFE ENVIO] Falha ao salvar XML recusado: " + e);
                }
                nfeServidorDao.marcarNfeRejeitadaEnvio(idNfeAtual, chaveGerada);
                if (texto(txNumero1).equals(numeroNota)) {
                    status = "3";
                    setarBotoesEdicao();
                }
            }
        }
        return mensagemRetorno.toString();
    }

    private void cancelarNfe() {
        try {
            // This is reset on every call so a previous divergent-author reply does not reopen the
            // certificate screen.
            abrirCertificadoDepoisRespostaCancelamento = false;
            String resposta = cancelarXmlEdicao();
            if (resposta != null) {
                Alerta.mostrarInfo(owner(), "Cancelar NF-e", resposta);
            }
            if (abrirCertificadoDepoisRespostaCancelamento) {
                abrirCertificadoDigital();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Cancelar NF-e", e.getMessage());
        }
    }

    private String cancelarXmlEdicao() throws Exception {
        if (!garantirCertificadoSelecionado()) {
            return null;
        }

        String chave = texto(txChave);
        if (chave.isBlank()) {
            return "Dados nao encontrado no Banco de dados";
        }
        String justificativa = Alerta.pedirTexto(owner(), "Cancelar NF-e",
            "Informe a justificativa do cancelamento.\n"
            + "A Justificativa deve ter no mínimo 15 e máximo 255 caracteres",
            "Justificativa:", "");
        if (justificativa == null) {
            return "Opção cancelada pelo usuário";
        }
        // The 15–255 limit applies to the text after xmltextoSimples, not to what the user typed.
        justificativa = FabioUtil.xmltextoSimples(justificativa);
        if (justificativa.length() < 15 || justificativa.length() > 255) {
            return "Justificativa deve ter mais de 15 caracteres e menos que 255";
        }

        httpServico = criarHttpServicoNfe();
        NfeCancelamentoDados dados = nfeServidorDao.buscarDadosCancelamento(chave);
        if (dados == null) {
            return "Dados nao encontrado no Banco de dados";
        }

        ListDadosEmitente emitente = obterDadosEmitente();
        // A missing emitente sends an empty CNPJ to the cancellation request.
        String cnpj = emitente == null ? "" : emitente.getCnpj();
        logDadosCancelamento(dados, cnpj, justificativa);
        Map<?, ?> dadosCancelamento = new CancelaNfe().cancelaNfe(
            FiscalContext.obterCertificado(),
            httpServico,
            chaveAcessoSemPrefixo(dados.getChave()),
            dados.getProtocolo(),
            justificativa,
            cnpj);

        // A missing or non-Boolean "nfeCancelada" counts as not cancelled.
        boolean cancelado = Boolean.TRUE.equals(dadosCancelamento.get("nfeCancelada"));
        StringBuilder resposta = new StringBuilder();
        if (cancelado) {
            nfeServidorDao.gravarCancelamento(
                dados.getIdNfe(),
                dados.getSequencia(),
                Datas.dataHoraSegMilisegundo(valorMapa(dadosCancelamento, "evento")),
                valorMapa(dadosCancelamento, "protocolo"),
                valorMapa(dadosCancelamento, "xmlCancelamento"),
                justificativa);
            // Status "5" is set only after the cancellation has been stored. If gravarCancelamento
            // throws, the exception reaches cancelarNfe as an alert.
            status = "5";
            setarBotoesEdicao();
            carregarNotas();
            resposta.append("NF-e Cancelada com sucesso");
        } else {
            resposta.append("NF-e Não foi Cancelada");
            if (retornoCancelamentoAutorDivergente(dadosCancelamento)) {
                abrirCertificadoDepoisRespostaCancelamento = true;
                resposta.append("\nA SEFAZ informou que o autor do evento diverge do emissor da NF-e.");
                resposta.append("\nAo fechar este aviso, a tela de Certificado sera aberta para conferencia.");
            }
        }
        resposta.append("\n").append(valorMapa(dadosCancelamento, "motivo1"));
        resposta.append("\n").append(valorMapa(dadosCancelamento, "motivo2"));
        return resposta.toString();
    }

    /**
     * This returns null when neither check blocks the cancellation. Otherwise it opens the
     * certificate screen itself before returning the message, and the key is checked against the
     * loaded emitente before the certificate.
     */
    private String validarAutorCancelamento(NfeCancelamentoDados dados, String cnpjEmitente) {
        String chaveSemPrefixo = chaveAcessoSemPrefixo(dados.getChave());
        String cnpjChave = cnpjDaChaveAcesso(chaveSemPrefixo);
        String cnpjEmitenteNumeros = FabioUtil.soNumeros(cnpjEmitente);
        CertificadoCancelamentoDiagnostico certificado = diagnosticarCertificadoAtual();
        String cnpjCertificado = certificado.documento();
        logChaveAcessoCancelamento(chaveSemPrefixo);
        logCancelamentoAutor(chaveSemPrefixo, cnpjChave, cnpjEmitenteNumeros, certificado);

        if (cnpjDivergenteCancelamento(cnpjChave, cnpjEmitenteNumeros)) {
            abrirCertificadoDigital();
            return "Cancelamento bloqueado antes da SEFAZ."
                + "\nO CNPJ/CPF da chave da NF-e ("
                + formatarDocumentoParaMensagem(cnpjChave)
                + ") diverge do CNPJ/CPF carregado no sistema ("
                + formatarDocumentoParaMensagem(cnpjEmitenteNumeros)
                + ")."
                + "\nA tela de Certificado foi aberta para selecionar o certificado/empresa correta.";
        }

        if (cnpjDivergenteCancelamento(cnpjChave, cnpjCertificado)) {
            abrirCertificadoDigital();
            return "Cancelamento bloqueado antes da SEFAZ."
                + "\nO CNPJ/CPF da chave da NF-e ("
                + formatarDocumentoParaMensagem(cnpjChave)
                + ") diverge do CNPJ/CPF identificado no certificado ("
                + formatarDocumentoParaMensagem(cnpjCertificado)
                + ")."
                + "\nA tela de Certificado foi aberta para selecionar o certificado correto.";
        }

        return null;
    }

    private void logDadosCancelamento(NfeCancelamentoDados dados, String documentoEmitente,
        String justificativa) {
        System.out.println("[NFe][Cancelamento][Dados] idNfe=" + dados.getIdNfe()
            + " | chave=" + valorLog(chaveAcessoSemPrefixo(dados.getChave()))
            + " | protocolo=" + valorLog(dados.getProtocolo())
            + " | sequencia=" + dados.getSequencia()
            + " | documentoEmitenteCarregado=" + valorLog(FabioUtil.soNumeros(documentoEmitente))
            + " | justificativaCaracteres=" + (justificativa == null ? 0 : justificativa.length()));
    }

}

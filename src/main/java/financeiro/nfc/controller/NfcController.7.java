package financeiro.nfc.controller;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.pesquisa.service.PesquisaService;
import br.com.swconsultoria.certificado.util.DocumentoUtil;

import conexao.ConexaoBD;
import financeiro.nfc.model.PedidoProdutoNfeModel;
import financeiro.nfc.service.PedidoRealizadoNfeService;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class NfcController {

    // CPF (11 digitos) ou CNPJ (14 digitos) isolado no final do texto
    private static final Pattern DOCUMENTO_NO_FINAL = Pattern.compile("(?<!\\d)(\\d{11}|\\d{14})(?!\\d)\\s*$");

    private Stage stage;

    @FXML private ComboBox<?> txTipoAtendimento2;
	@FXML private TableView<List<String>> tabelaNotaRef;

    @FXML private CheckBox bLocalRetirada;
    @FXML private CheckBox bLocalEntrega;
	@FXML private TextField txProd3;
	@FXML private TableView<ProdutoList> tabelaProduto;
	@FXML private TextField txPlaca1;
    @FXML private ComboBox<?> txUF9;
    @FXML private TextField txRNTC1;
	@FXML private TableView<List<String>> tabelaReboque;

	private final PedidoRealizadoNfeService pedidoRealizadoNfeService = new PedidoRealizadoNfeService();
	private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoNotaRef = FXCollections.observableArrayList();
	private final ObservableList<List<String>> relacaoReboque = FXCollections.observableArrayList();
    private PesquisaService pesquisaProdutoNfe;
    private PesquisaService pesquisaProdutoPedidoNfe;
    private PedidoProdutoNfeModel produtoPedidoAtual;

    // Decompoe a chave de acesso de 44 digitos em seus campos para o log
    private void logChaveAcessoCancelamento(String chave) {
        String digitos = FabioUtil.soNumeros(chaveAcessoSemPrefixo(chave));
        if (digitos.length() != 44) {
            System.out.println("[NFe][Cancelamento][Chave] chave invalida | digitos=" + digitos.length() + " | valor="
                    + valorLog(digitos));
            return;
        }
        // Field widths are 2+4+14+2+3+9+1+8+1 = 44. The emitter document sits at offsets 6 to 19,
        // the same slice cnpjDaChaveAcesso returns.
        System.out.println("[NFe][Cancelamento][Chave] cUF=" + digitos.substring(0, 2) + " | AAMM="
                + digitos.substring(2, 6) + " | documentoEmitente=" + digitos.substring(6, 20) + " | modelo="
                + digitos.substring(20, 22) + " | serie=" + digitos.substring(22, 25) + " | numero="
                + digitos.substring(25, 34) + " | tipoEmissao=" + digitos.substring(34, 35) + " | codigoNumerico="
                + digitos.substring(35, 43) + " | digitoVerificador=" + digitos.substring(43, 44));
    }

    private void logCancelamentoAutor(String chave, String cnpjChave, String cnpjEmitente,
            CertificadoCancelamentoDiagnostico certificado) {
        System.out.println("[NFe][Cancelamento] Validacao autor evento | chave=" + chave + " | cnpjChave="
                + valorLog(cnpjChave) + " | cnpjEmitenteCarregado=" + valorLog(cnpjEmitente)
                + " | documentoCertificado=" + valorLog(certificado.documento()) + " | origemDocumentoCertificado="
                + valorLog(certificado.origemDocumento()) + " | aliasCertificado=" + valorLog(certificado.alias()));
        System.out.println("[NFe][Cancelamento][Certificado] documentoIcpBrasil="
                + valorLog(certificado.documentoIcpBrasil()) + " | titular=" + valorLog(certificado.titular())
                + " | subject=" + valorLog(certificado.subject()) + " | emissor=" + valorLog(certificado.emissor())
                + " | serialHex=" + valorLog(certificado.serialHex()) + " | validoDe="
                + valorLog(certificado.validoDe()) + " | validoAte=" + valorLog(certificado.validoAte())
                + " | algoritmoAssinatura=" + valorLog(certificado.algoritmoAssinatura()) + " | algoritmoChavePublica="
                + valorLog(certificado.algoritmoChavePublica()) + " | versaoX509=" + certificado.versaoX509());
    }

    /**
     * Never throws. A missing certificate or keystore, a blank alias, a non-X.509 entry or any
     * exception all produce the empty diagnostic carrying the alias.
     */
    private CertificadoCancelamentoDiagnostico diagnosticarCertificadoAtual() {
        String alias = aliasCertificadoAtual();
        try {
            if (FiscalContext.obterCertificado() == null || FiscalContext.obterCertificado().getKs() == null
                    || alias.isBlank()) {
                return CertificadoCancelamentoDiagnostico.vazio(alias);
            }
            Certificate certificado = FiscalContext.obterCertificado().getKs().getCertificate(alias);
            if (!(certificado instanceof X509Certificate x509)) {
                return CertificadoCancelamentoDiagnostico.vazio(alias);
            }
            String subject = x509.getSubjectX500Principal().getName("RFC2253");
            String documentoIcpBrasil = documentoIcpBrasil(x509);
            String documento = documentoCertificado(documentoIcpBrasil, alias, subject);
            String origemDocumento = origemDocumentoCertificado(documentoIcpBrasil, alias, subject);
            return new CertificadoCancelamentoDiagnostico(documento, origemDocumento, documentoIcpBrasil, alias,
                    atributoDn(subject, "CN"), subject, x509.getIssuerX500Principal().getName("RFC2253"),
                    x509.getSerialNumber().toString(16).toUpperCase(Locale.ROOT),
                    x509.getNotBefore().toInstant().toString(), x509.getNotAfter().toInstant().toString(),
                    x509.getSigAlgName(), x509.getPublicKey().getAlgorithm(), x509.getVersion());
        } catch (Exception e) {
            System.out.println("[NFe][Cancelamento] Nao foi possivel diagnosticar o certificado: " + e.getMessage());
            return CertificadoCancelamentoDiagnostico.vazio(alias);
        }
    }

    // Le o CPF/CNPJ da extensao SubjectAlternativeName (OID 2.5.29.17)
    private String documentoIcpBrasil(X509Certificate certificado) {
        try {
            // An absent extension or a parse failure both give "", letting documentoCertificado
            // fall back to the alias or CN.
            return Optional.ofNullable(certificado.getExtensionValue("2.5.29.17"))
                    .flatMap(DocumentoUtil::getDocumentoFromCertificado).map(FabioUtil::soNumeros).orElse("");
        } catch (Exception e) {
            System.out.println("[NFe][Cancelamento] Falha ao ler documento do SubjectAlternativeName: " + e.getMessage());
            return "";
        }
    }

    private String aliasCertificadoAtual() {
        return FiscalContext.obterCertificado() == null ? "" : FiscalContext.obterCertificado().getAlias();
    }

    private String valorMapa(Map<?, ?> mapa, String chave) {
        Object valor = mapa == null ? null : mapa.get(chave);
        return valor == null ? "" : valor.toString();
    }

    static String chaveAcessoSemPrefixo(String chave) {
        // Every "NFe" occurrence is removed, not only a leading one. A null key becomes "".
        return chave == null ? "" : chave.replace("NFe", "").trim();
    }

    static String cnpjDaChaveAcesso(String chave) {
        String digitos = FabioUtil.soNumeros(chaveAcessoSemPrefixo(chave));
        // Anything other than exactly 44 digits after removing the prefix yields "", so the
        // comparison above treats it as not divergent.
        return digitos.length() == 44 ? digitos.substring(6, 20) : "";
    }

    // Compara documentos considerando CPF preenchido com "000" a esquerda como CNPJ de 14 digitos
    static boolean cnpjDivergenteCancelamento(String cnpjEsperado, String cnpjAtual) {
        String esperado = FabioUtil.soNumeros(cnpjEsperado);
        String atual = FabioUtil.soNumeros(cnpjAtual);
        if (esperado.length() == 14 && atual.length() == 14) {
            return !esperado.equals(atual);
        }
        if (esperado.length() == 14 && atual.length() == 11) {
            return !esperado.equals("000" + atual);
        }
        if (esperado.length() == 11 && atual.length() == 14) {
            return !("000" + esperado).equals(atual);
        }
        return false;
    }

    /**
     * motivo1 and motivo2 are joined and compared in lowercase, so the phrase is found whichever
     * field holds it. A null map means not divergent.
     */
    static boolean retornoCancelamentoAutorDivergente(Map<?, ?> dadosCancelamento) {
        if (dadosCancelamento == null) {
            return false;
        }
        String motivo = "";
        Object motivo1 = dadosCancelamento.get("motivo1");
        Object motivo2 = dadosCancelamento.get("motivo2");
        if (motivo1 != null) {
            motivo = motivo + motivo1.toString() + " ";
        }
        if (motivo2 != null) {
            motivo = motivo + motivo2.toString();
        }
        return motivo.toLowerCase(Locale.ROOT).contains("autor do evento diverge");
    }

    /**
     * Precedence is the ICP-Brasil SubjectAlternativeName, then a document at the end of the
     * alias, then one at the end of the subject CN. origemDocumentoCertificado must keep the same
     * order so the logged origin matches the value chosen.
     */
    static String documentoCertificado(String documentoIcpBrasil, String alias, String subjectDn) {
        String documentoOficial = documentoValido(documentoIcpBrasil);
        if (!documentoOficial.isBlank()) {
            return documentoOficial;
        }
        String documentoAlias = documentoNoFinal(alias);
        if (!documentoAlias.isBlank()) {
            return documentoAlias;
        }
        return documentoNoFinal(atributoDn(subjectDn, "CN"));
    }

    static String origemDocumentoCertificado(String documentoIcpBrasil, String alias, String subjectDn) {
        if (!documentoValido(documentoIcpBrasil).isBlank()) {
            return "SubjectAlternativeName ICP-Brasil";
        }
        if (!documentoNoFinal(alias).isBlank()) {
            return "alias";
        }
        if (!documentoNoFinal(atributoDn(subjectDn, "CN")).isBlank()) {
            return "Subject CN";
        }
        return "nao identificado";
    }

    private static String documentoValido(String valor) {
        String digitos = FabioUtil.soNumeros(valor);
        // Only 11- or 14-digit values are accepted; any other length becomes "" so the next
        // fallback is tried.
        return digitos.length() != 11 && digitos.length() != 14 ? "" : digitos;
    }

    private static String documentoNoFinal(String texto) {
        // The lookarounds in the pattern reject runs of 12, 13 or 15+ digits. Trailing whitespace
        // is allowed, so "EMPRESA:12345678000199 " yields "12345678000199". A null text is matched
        // as empty.
        Matcher matcher = DOCUMENTO_NO_FINAL.matcher(texto == null ? "" : texto);
        return matcher.find() ? matcher.group(1) : "";
    }

    static String atributoDn(String dn, String atributo) {
        try {
            // getRdns lists RDNs starting from the rightmost, so when an attribute repeats, the
            // last one in the DN string wins. Matching ignores case, and a null or unparsable DN
            // gives "".
            for (Rdn rdn : new LdapName(dn == null ? "" : dn).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(atributo)) {
                    return String.valueOf(rdn.getValue());
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private String formatarDocumentoParaMensagem(String documento) {
        String digitos = FabioUtil.soNumeros(documento);
        // A 14-digit value with a leading "000" is shown as a CPF, e.g. "00012345678901" becomes
        // "123.456.789-01", while "12345678000199" becomes "12.345.678/0001-99". Other lengths are
        // returned unformatted.
        if (digitos.length() == 14 && digitos.startsWith("000")) {
            digitos = digitos.substring(3);
        }
        if (digitos.length() == 11) {
            return digitos.substring(0, 3) + "." + digitos.substring(3, 6) + "." + digitos.substring(6, 9) + "-"
                    + digitos.substring(9);
        }
        if (digitos.length() != 14) {
            return digitos.isBlank() ? "nao identificado" : digitos;
        }
        return digitos.substring(0, 2) + "." + digitos.substring(2, 5) + "." + digitos.substring(5, 8) + "/"
                + digitos.substring(8, 12) + "-" + digitos.substring(12);
    }

    private String valorLog(String valor) {
        // Null or blank values are logged as "nao identificado".
        return valor != null && !valor.isBlank() ? valor : "nao identificado";
    }

    private void abrirPedidoRealizadoNfe() {
        try {
            JanelaAuxiliar<PedidoRealizadoNfeController> janela = new JanelaAuxiliar<>(stage());
            janela.show(
                "Selecione o Pedido",
                "/fxml/financeiro/extrairnfe/pedidoRealizadoNfe.fxml",
                controller -> controller.inicializar(this::carregandoItemPedido)
            );
        } catch (Exception e) {
            // The alert appears only when the exception carries a non-blank message; otherwise the
            // failure passes silently.
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir pedidos", e.getMessage());
            }
        }
    }

    private void abrirNotasRef() {
        try {
            JanelaAuxiliar<NotasRefController> janela = new JanelaAuxiliar<>(stage());
            janela.show(
                "Notas Referenciada",
                "/fxml/financeiro/extrairnfe/notasRef.fxml",
                controller -> controller.inicializar(relacaoNotaRef.size() + 1, relacaoNotaRef::add)
            );
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir notas referenciadas", e.getMessage());
            }
        }
    }

    private void abrirMarketing() {
        try {
            JanelaAuxiliar<MarketingController> janela = new JanelaAuxiliar<>(stage());
            janela.show("Marketing", "/fxml/financeiro/extrairnfe/marketing.fxml");
            // The intermediary combo is reloaded from tbl_marketing once the window call returns.
            carregarMarketingIntermediadores();
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Marketing", e.getMessage());
            }
        }
    }

    private void abrirMacro(int macro) {
        try {
            JanelaAuxiliar<MacroController> janela = new JanelaAuxiliar<>(stage());
            janela.show(
                "Macro",
                "/fxml/financeiro/extrairnfe/macro.fxml",
                controller -> controller.inicializar(macro, this::textoCampoAoConsumidor)
            );
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Macro", e.getMessage());
            }
        }
    }

    private void abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum operacao) {
        try {
            ListDadosEmitente emitente = obterDadosEmitente();
            // Without emitter data the window is not opened and no alert is shown.
            if (emitente == null) {
                return;
            }
            // EMITENTE pairs with the pickup checkbox and every other operation with the delivery
            // checkbox. The callback writes the selection back to that same checkbox.
            boolean habilitado = operacao == NfeEnderecoController.EnderecoEnum.EMITENTE ?
                    bLocalRetirada.isSelected() : bLocalEntrega.isSelected();
            JanelaAuxiliar<NfeEnderecoController> janela = new JanelaAuxiliar<>(stage());
            janela.show(
                "Endereço",
                "/fxml/financeiro/extrairnfe/nfeEndereco.fxml",
                controller -> controller.inicializar(emitente, operacao, habilitado, selecionado -> {
                    if (operacao == NfeEnderecoController.EnderecoEnum.EMITENTE) {
                        marcar(bLocalRetirada, selecionado);
                    } else {
                        marcar(bLocalEntrega, selecionado);
                    }
                })
            );
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Endereço", e.getMessage());
            }
        }
    }

    private void carregarMarketingIntermediadores() {
        limparCombo(txTipoAtendimento2);
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select * from tbl_marketing");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Each entry is shown as "cnpj | login".
                adicionarItemCombo(txTipoAtendimento2, rs.getString("cnpj") + " | " + rs.getString("login"));
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
        // When the query returns no rows or fails, a single placeholder is added so index 0 below
        // always exists.
        if (txTipoAtendimento2 != null && txTipoAtendimento2.getItems().isEmpty()) {
            adicionarItemCombo(txTipoAtendimento2, "NÃO INFORMADO");
        }
        selecionarIndice(txTipoAtendimento2, 0);
    }

    public void carregandoItemPedido(String pedido) {
        PesquisaService pesquisa = pesquisaProdutoPedidoNfe();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Janela da pesquisa de produto não foi inicializada.");
            return;
        }

        try {
            // The pedido must be a decimal integer; otherwise the NumberFormatException message is
            // shown in the alert.
            int idPedido = Integer.parseInt(pedido);
            for (PedidoProdutoNfeModel itemPedido : pedidoRealizadoNfeService.buscarProdutosPedido(idPedido)) {
                // The field holds the pedido item only while retornaUmItem runs for it. The
                // finally block clears it so no item survives a failed parse or lookup.
                produtoPedidoAtual = itemPedido;
                pesquisa.retornaUmItem(itemPedido.getIdProduto());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar pedido", e.getMessage());
        } finally {
            produtoPedidoAtual = null;
        }
    }

	private void pesquisarProdutoNfe() {
		String termo = PesquisaService.normalizarTermoPesquisa(texto(txProd3));
		if (termo.isBlank()) {
			focar(txProd3);
			return;
		}

        PesquisaService pesquisa = pesquisaProdutoNfe();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Janela da pesquisa de produto não foi inicializada.");
            return;
        }

		// The normalized term is written back to the field before the search runs, so the field
		// shows what was searched. A blank term only returns focus to the field.
		texto(txProd3, termo);
        pesquisa.setTextoPesq(termo);
	}

	public void inserirProduto(ProdutoList item) {
		if (item == null) {
			return;
		}
		relacaoProduto.add(item);
		tabelaProduto.refresh();
		fazerCalculoTotais();
		focar(txProd3);
	}

	public void atualizarProduto(int row) {
		if (row < 0 || row >= relacaoProduto.size()) {
			return;
		}
		relacaoProduto.remove(row);
		tabelaProduto.refresh();
		fazerCalculoTotais();
	}

	private void deletarTodosProdutos() {
		relacaoProduto.clear();
		tabelaProduto.refresh();
		fazerCalculoTotais();
	}

	private void deletarProdutoSelecionado() {
		int row = tabelaProduto.getSelectionModel().getSelectedIndex();
		if (row < 0 || row >= relacaoProduto.size()) {
			Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um produto para deletar.");
			return;
		}
		relacaoProduto.remove(row);
		tabelaProduto.refresh();
		fazerCalculoTotais();
	}

	private void editarProdutoSelecionado() {
		int row = tabelaProduto.getSelectionModel().getSelectedIndex();
		if (row < 0 || row >= relacaoProduto.size()) {
			Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um produto para editar.");
			return;
		}
		// The row index is passed so the edit can target the same position in relacaoProduto.
		abrirProdutoNfe(relacaoProduto.get(row), row, true);
	}

    private void deletarNotaRefSelecionada() {
        int row = tabelaNotaRef.getSelectionModel().getSelectedIndex();
        if (row < 0 || row >= relacaoNotaRef.size()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione uma nota referenciada para deletar.");
            return;
        }
        relacaoNotaRef.remove(row);
        renumerarNotasRef();
    }

    /**
     * Each row is copied and padded to 3 columns before its number is rewritten. Writing it back
     * with set replaces the element in the list. After deleting the 2nd of 3 rows, the old "3"
     * becomes "2".
     */
    private void renumerarNotasRef() {
        for (int i = 0; i < relacaoNotaRef.size(); i++) {
            List<String> linha = new ArrayList<>(relacaoNotaRef.get(i));
            while (linha.size() < 3) {
                linha.add("");
            }
            linha.set(0, String.valueOf(i + 1));
            relacaoNotaRef.set(i, linha);
        }
    }

	private void inserirReboque() {
		// A placa shorter than 3 characters is refused before any row is built.
		if (texto(txPlaca1).length() < 3) {
			Alerta.mostrarAlerta(owner(), "ADD na Placa do Reboque");
			focar(txPlaca1);
			return;
		}
		List<String> reboque = new ArrayList<>();
		// Column 0 is a 1-based sequence. renumerarReboques restores it after deletions.
		reboque.add(String.valueOf(relacaoReboque.size() + 1));
		reboque.add(FabioUtil.textoSimples(texto(txPlaca1)));
		reboque.add(valorCombo(txUF9));
		reboque.add(texto(txRNTC1).toUpperCase(Locale.ROOT).trim());
		relacaoReboque.add(reboque);
		texto(txPlaca1, "");
		texto(txRNTC1, "");
		focar(txPlaca1);
	}

	private ContextMenu menuReboque() {
		MenuItem deletar = new MenuItem("Deletar");
		deletar.setOnAction(e -> deletarReboqueSelecionado());
		return new ContextMenu(deletar);
	}

	private void deletarReboqueSelecionado() {
		int row = tabelaReboque.getSelectionModel().getSelectedIndex();
		// No selection is ignored without an alert.
		if (row < 0 || row >= relacaoReboque.size()) {
			return;
		}
		relacaoReboque.remove(row);
		renumerarReboques();
	}

	/**
	 * Padded to 4 columns to match the order inserirReboque builds: sequence, placa, UF, RNTC.
	 */
	private void renumerarReboques() {
		for (int i = 0; i < relacaoReboque.size(); i++) {
			List<String> reboque = new ArrayList<>(relacaoReboque.get(i));
			while (reboque.size() < 4) {
				reboque.add("");
			}
			reboque.set(0, String.valueOf(i + 1));
			relacaoReboque.set(i, reboque);
		}
	}

	private record CertificadoCancelamentoDiagnostico(String documento, String origemDocumento, String documentoIcpBrasil,
			String alias, String titular, String subject, String emissor, String serialHex, String validoDe,
			String validoAte, String algoritmoAssinatura, String algoritmoChavePublica, int versaoX509) {

		/**
		 * origemDocumento uses the same "nao identificado" text as the final fallback in
		 * origemDocumentoCertificado. A version of 0 marks that no certificate was read.
		 */
		private static CertificadoCancelamentoDiagnostico vazio(String alias) {
			return new CertificadoCancelamentoDiagnostico("", "nao identificado", "", alias, "", "", "", "", "", "",
					"", "", 0);
		}
	}

}

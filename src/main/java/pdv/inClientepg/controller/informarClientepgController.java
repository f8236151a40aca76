/*
 * Dialog that sets the customer for the current sale, by typed CPF or CNPJ, by advanced search, or
 * by clearing it. Enter in the field runs pesquisar, which routes by digit count to seForCPF,
 * seForCNPJ or pesquisaAvançada; each path builds a Cliente and hands it to concluirSelecao, which
 * checks it against the retorno mode from setDados, stores it in PdvContext and closes. fechar
 * then resumes the PDV through PdvContext.continuarAposCliente, while limpar and fecharSemRetorno
 * close without resuming.
 */
package pdv.inClientepg.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import conexao.ConexaoBD;

import core.carrinho.model.Cliente;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import pdv.PdvContext;
import pdv.RetornarPara;

public class informarClientepgController {

    @FXML
    private TextField txCLiente;
    @FXML
    private Button bInformar;
    @FXML
    private Button jButton3;

    private Stage stage;

    /**
     * Set only by setDados; it decides in podeContinuarComCliente whether unregistered customers
     * are accepted and is passed on when the dialog resumes the PDV.
     */
    private RetornarPara retorno;

    @FXML
    public void initialize() {
        logClientePospago("initialize");
        // Deferred because the scene and window are not yet attached while FXML initialize runs;
        // stage is then taken from the button's window, replacing any value setDados stored
        // before.
        Platform.runLater(() -> {
            stage = (Stage) bInformar.getScene().getWindow();
            logClientePospago("stage resolvido no initialize");
            // F1 refocuses the field, F2 opens advanced search, Escape closes without resuming and
            // F4 clears the customer.
            stage.getScene().setOnKeyPressed(e -> {
                switch (e.getCode()) {
                    case F1:
                        // Ação para F1
                        FormatGeral.focarSelecionando(txCLiente);
                        break;

                    case F2:
                        pesquisaAvançada();
                        break;

                    case ESCAPE:
                        fecharSemRetorno();
                        break;

                    case F4:
                        limpar();
                    default:
                        break;
                }
            });

            FormatGeral.focarSelecionando(txCLiente);

        });

        iniciarEvento();

    }

    private void iniciarEvento() {
        FormatGeral.selecionarTudoAoFocar(txCLiente);
        jButton3.setOnAction(e -> pesquisaAvançada());
        // The bInformar button clears the customer, the same as F4, while Enter in the text field
        // runs the search.
        bInformar.setOnAction(e -> limpar());
        txCLiente.setOnAction(e -> pesquisar());
    }

    private void fechar() {
        // retorno is copied so the deferred task uses the value held at close time.
        RetornarPara retornoAoPdv = retorno;
        logClientePospago("fechar com retorno=" + retornoAoPdv);
        stage.close();
        logClientePospago("apos stage.close, agendando continuarAposCliente retorno=" + retornoAoPdv);
        // The nested runLater puts continuarAposCliente behind the events already queued when the
        // outer task runs, including those raised by closing this stage, so the PDV resumes only
        // after the dialog is gone.
        Platform.runLater(() -> Platform.runLater(() -> {
            logClientePospago("executando continuarAposCliente apos fechar retorno=" + retornoAoPdv);
            PdvContext.continuarAposCliente(retornoAoPdv);
        }));
    }

    /**
     * Closes without calling continuarAposCliente, so the PDV is not resumed from here.
     */
    private void fecharSemRetorno() {
        logClientePospago("fechar2 sem retorno");
        stage.close();
    }

    public void setDados(RetornarPara retorno, Stage stage) {
        this.retorno = retorno;
        this.stage = stage;
        logClientePospago("setDados retorno=" + retorno + " ownerStageOk=" + (stage != null));
    }

    private void logClientePospago(String etapa) {
        System.out.println(
            "[PDV_CLIENTE_POSPAGO] " + LocalDateTime.now()
            + " | " + etapa
            + " | stageOk=" + (stage != null)
            + " | retorno=" + retorno
        );
    }

    // preenche os dados do cliente a partir do ResultSet.
    public static Cliente bancoCliente(Cliente cliente, Connection cx, ResultSet rs) throws SQLException {
        // rs must be positioned on a row with these columns, as in the rows read by seForCPF and
        // seForCNPJ; atacado is true only for the value 1.
        cliente.setStatusAtacado(rs.getInt("atacado") == 1);
        cliente.setCredito(rs.getBigDecimal("credito"));
        cliente.setLimite(rs.getBigDecimal("limite"));
        cliente.setXMail(rs.getString("email"));

        // endereço do cliente.
        cliente.setXTel1(rs.getString("tel1"));
        cliente.setXendereco(rs.getString("logadouro"));
        cliente.setXnumero(rs.getString("numero"));
        cliente.setXcomp(rs.getString("complemento"));
        cliente.setXbairro(rs.getString("bairro"));
        cliente.setXcidade(rs.getString("cidade"));
        cliente.setXuf(rs.getString("uf"));

        // The address line is built only when logadouro has more than 2 characters after
        // FabioUtil.textoSimples, and the phone prefix only when tel1 has more than 5; e.g.
        // logadouro "Rua A", numero "10", empty complemento, bairro "Centro" and a short tel1 give
        // "Rua A N.10  Centro", with two spaces.
        String end = "";
        if (FabioUtil.textoSimples(rs.getString("logadouro")).length() > 2) {
            if (FabioUtil.textoSimples(rs.getString("tel1")).length() > 5) {
                end = "Tel " + rs.getString("tel1") + " - ";
            }
            end = end + rs.getString("logadouro") + " N." + rs.getString("numero")
                    + " " + rs.getString("complemento") + " " + rs.getString("bairro");
        }
        cliente.setEnderecoCliente(end);
        // endereço do cliente.

        // <ini>  limpar valor duplicata vencida.
        cliente.setDuplicataVencida(BigDecimal.ZERO);
        // <fim>

        if (cliente.getIdClientePF() != null) {
            // Sums tbl_duplicata values with status 1 whose vencimento is before today, after the
            // overdue amount was reset to zero; if both PF and PJ ids are set, both queries run
            // and a non-null PJ sum replaces the PF one.
            String sql = """
                        SELECT SUM(valor) AS val
                        FROM tbl_duplicata
                        WHERE id_clientepf = ?
                          AND status = 1
                          AND vencimento < CURRENT_DATE
                    """;
            debitoCliente(sql, cliente, cx);
        }

        if (cliente.getIdClientePJ() != null) {
            String sql = """
                        SELECT SUM(valor) AS val
                        FROM tbl_duplicata
                        WHERE id_clientepj = ?
                          AND status = 1
                          AND vencimento < CURRENT_DATE
                    """;
            debitoCliente(sql, cliente, cx);
        }
        return cliente;
    }

    private static void debitoCliente(String sql, Cliente cliente, Connection cx) throws SQLException {
        PreparedStatement ps = cx.prepareStatement(sql);
        // Binds getIdCliente, which seForCPF and seForCNPJ set equal to the PF or PJ id.
        ps.setInt(1, cliente.getIdCliente());
        ResultSet rs = ps.executeQuery();
        // An aggregate without GROUP BY returns one row even with no matches, with val null, and
        // then the zero set by bancoCliente stays.
        rs.next();
        // <ini>  valor duplicata vencida.
        if (rs.getBigDecimal("val") != null) {
            cliente.setDuplicataVencida(rs.getBigDecimal("val"));
        }
        // <fim>
    }

    private void seForCPF(final Connection cx, final String foiDigitado) throws SQLException {
        // A valid CPF missing from tbl_clientepf still proceeds as a Cliente holding only the CPF,
        // which concluirSelecao rejects in CREDIARIO mode for lack of a PF or PJ id; an invalid
        // CPF keeps the dialog open with the field reselected.
        if (Validacao.isCPFValido(foiDigitado)) {
            PreparedStatement ps = cx.prepareStatement("select * from tbl_clientepf where cpf = ?");
            ps.setString(1, foiDigitado);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Cliente cliente = new Cliente();
                int idCliente = rs.getInt("id_clientepf");
                cliente.setIdCliente(idCliente);
                cliente.setIdClientePF(idCliente);
                cliente.setNomeCliente(rs.getString("nome"));
                cliente.setCPF(rs.getString("cpf"));
                cliente = bancoCliente(cliente, cx, rs);
                concluirSelecao(cliente, cx);
            } else {
                Cliente cliente = new Cliente();
                cliente.setCPF(foiDigitado);
                concluirSelecao(cliente, cx);
            }
        } else {
            Alerta.mostrarAlerta(stage, "CPF inválido");
            FormatGeral.focarSelecionando(txCLiente);
        }
    }

    private void seForCNPJ(final Connection cx, final String foiDigitado) throws SQLException {
        if (Validacao.isCNPJValido(foiDigitado)) {
            // Mirrors seForCPF against tbl_clientepj; the name comes from fantasia and the CNPJ is
            // stored through setCPF.
            PreparedStatement ps = cx.prepareStatement("select * from tbl_clientepj where cnpj = ?");
            ps.setString(1, foiDigitado);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Cliente cliente = new Cliente();
                int idCliente = rs.getInt("id_clientepj");
                cliente.setIdCliente(idCliente);
                cliente.setIdClientePJ(idCliente);
                cliente.setNomeCliente(rs.getString("fantasia"));
                cliente.setCPF(rs.getString("cnpj"));
                cliente = bancoCliente(cliente, cx, rs);
                concluirSelecao(cliente, cx);
            } else {
                Cliente cliente = new Cliente();
                cliente.setCPF(foiDigitado);
                concluirSelecao(cliente, cx);
            }
        } else {
            Alerta.mostrarAlerta(stage, "CNPJ inválido");
            FormatGeral.focarSelecionando(txCLiente);
        }
    }

    private void limpar() {
        logClientePospago("limpar cliente");
        // The connection only serves to hand the empty Cliente to PdvContext and is closed by
        // try-with-resources; a failure is shown as a connection error and the dialog stays open.
        try (final Connection cx = new ConexaoBD().conexao_2) {
            PdvContext.setCliente(new Cliente(), cx);
            fecharSemRetorno();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "ERRO conexão banco de dado:\n" + e.getMessage());
        }
    }

    private void concluirSelecao(final Cliente cliente, final Connection cx) throws SQLException {
        // A rejected customer leaves PdvContext unchanged and the dialog open for another try.
        if (!podeContinuarComCliente(retorno, cliente)) {
            Alerta.mostrarAlerta(stage, "Cliente não cadastrado para venda pós-paga.");
            FormatGeral.focarSelecionando(txCLiente);
            return;
        }
        PdvContext.setCliente(cliente, cx);
        fechar();
    }

    // valida se o cliente pode prosseguir: no crediário, ele deve ser PJ ou PF cadastrado.
    static boolean podeContinuarComCliente(RetornarPara retorno, Cliente cliente) {
        // Only CREDIARIO restricts the choice; any other mode accepts even a null cliente. E.g. in
        // CREDIARIO a typed CPF absent from tbl_clientepf leaves both ids null and returns false.
        if (retorno != RetornarPara.CREDIARIO) {
            return true;
        }
        return cliente != null && (cliente.getIdClientePF() != null || cliente.getIdClientePJ() != null);
    }

    private void pesquisar() {
        logClientePospago("pesquisar");
        try (final Connection cx = new ConexaoBD().conexao_2) {
            // Only digits are counted, so a CPF typed with dots and dash still gives 11 and a
            // masked CNPJ 14; any other length, including an empty field, falls back to advanced
            // search.
            String cliente = FabioUtil.soNumeros(txCLiente.getText());
            int quantidadeLetras = cliente.length();
            if (quantidadeLetras == 11) {
                // cpf
                seForCPF(cx, cliente);
            } else if (quantidadeLetras == 14) {
                // cnpj
                seForCNPJ(cx, cliente);
            } else {
                pesquisaAvançada();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "ERRO SQL: " + e.getMessage());
        }
    }

    private void pesquisaAvançada() {
        try {
            // A null result leaves everything as it was; a connection is opened only when a
            // customer comes back, and any exception is shown as an alert.
            Cliente cliente = PdvContext.pesquisarCliente(stage);
            if (cliente == null) {
                return;
            }
            try (final Connection cx = new ConexaoBD().conexao_2) {
                concluirSelecao(cliente, cx);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

    }

}

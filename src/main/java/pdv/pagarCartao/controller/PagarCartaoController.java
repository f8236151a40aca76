/*
 * Runs a JavaFX dialog that records a card payment up to a maximum amount. init rounds the
 * maximum, loads the card machines (from the loaded scheme, or from SquemaPg::consultarMaquininhas
 * when none is loaded) and the brand names from the database, fills the combos and wires keyboard
 * navigation. receber validates the amount and finds the payment type for the chosen machine and
 * operation. It then builds a ListCartaoXML with the machine CNPJ, TEF flag, brand id and a text
 * receipt read from the database, and splits the value into due entries. Any close that ends
 * without a success stores a cancelled result, so getResultado is never null after fechar. The
 * stage can arrive through a window listener, through setStage or through a lookup when closing,
 * and atalhosConfigurados keeps the shortcut filter from being added twice.
 */
package pdv.pagarCartao.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;

import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.pdv.pagamento.PagarCartaoResultado;
import core.permissao.Permissao;

import fiscal.squemas.tipo_pagamento.Maquininha;
import fiscal.squemas.tipo_pagamento.SquemaPg;
import fiscal.squemas.tipo_pagamento.Tipo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import pdv.PdvContext;

public class PagarCartaoController {

    @FXML
    private TextField txCartao;
    @FXML
    private TextField txCAut;
    @FXML
    private ComboBox<String> boxFormaDePagamento;
    @FXML
    private ComboBox<String> boxEquip;
    @FXML
    private ComboBox<String> comboBoxBand;
    @FXML
    private Button bCancelar;
    @FXML
    private Button bReceber;
    @FXML
    private VBox blocoBandeira;
    @FXML
    private VBox blocoAutorizacao;

    private Stage stage;

    /**
     * Rounded UP to cents in init, so 10.001 becomes 10.01 and the user may enter 10.01.
     */
    private BigDecimal valorMaximo;
    private BigDecimal valorCartao;
    private ListCartaoXML cartaoList;
    private PagarCartaoResultado resultado;
    /**
     * atalho can be reached from the window listener, from setStage and from
     * registrarStagePelaScene; this flag keeps the scene filter from being added more than once.
     */
    private boolean atalhosConfigurados;
    /**
     * Empty until carregar runs; setar reads it to fill the operations, and receber reads it to
     * find the chosen Tipo.
     */
    private List<Maquininha> maquininhas = List.of();

    @FXML
    public void initialize() {
    }

    public PagarCartaoResultado getResultado() {
        return resultado;
    }

    public void init(BigDecimal valorMaximo, PdvContext.Retorno retorno) throws Exception {
        // valorMaximo must not be null; setScale on it is the first step here.
        this.valorMaximo = valorMaximo.setScale(2, RoundingMode.UP);

        // Fires only when bReceber's scene changes after this call, and the stage is taken only
        // when that scene later gets a window; otherwise setStage or fechar supplies it.
        bReceber.sceneProperty().addListener((obsScene, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.windowProperty().addListener((obsWindow, oldWindow, newWindow) -> {
                    if (newWindow != null) {
                        stage = (Stage) newWindow;
                        atalho();
                    }
                });
            }
        });

        txCartao.setText(FormatGeral.formatoDinheiro(this.valorMaximo));
        configurarPermissoes();
        carregar();
        iniciarEvento();
        FormatGeral.focarSelecionando(txCartao);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        registrarAtalhoSePossivel();
    }

    private void configurarPermissoes() {
        // Both blocks are shown when either permission is set; otherwise they are hidden and also
        // unmanaged, so they take no layout space.
        boolean mostrar = Permissao.isObrigarDadosCartao() || Permissao.isSolicitarDadosCartao();
        blocoBandeira.setVisible(mostrar);
        blocoBandeira.setManaged(mostrar);
        blocoAutorizacao.setVisible(mostrar);
        blocoAutorizacao.setManaged(mostrar);
    }

    private void iniciarEvento() {
        bReceber.setOnAction(e -> {
            try {
                receber();
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        });
        bCancelar.setOnAction(e -> cancelar());
        // Choosing a machine rebuilds the operation list for that machine.
        boxEquip.setOnAction(e -> setar());

        configurarNavegacaoTeclado();
        FormatGeral.selecionarTudoAoFocar(txCartao, txCAut);

        txCartao.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                // On focus loss the text is reformatted; a NumberFormatException clears the field
                // instead.
                formatarValorCartao();
            }
        });
    }

    private void formatarValorCartao() {
        try {
            BigDecimal valor = FormatGeral.parseDinheiro(txCartao.getText());
            txCartao.setText(FormatGeral.formatoDinheiro(valor));
        } catch (NumberFormatException ex) {
            txCartao.setText("");
        }
    }

    private void configurarNavegacaoTeclado() {
        txCartao.setOnAction(e -> focarAbrindo(boxFormaDePagamento));
        configurarEnterCombo(boxFormaDePagamento, bReceber::requestFocus);
        configurarEnterCombo(boxEquip, bReceber::requestFocus);
        configurarEnterCombo(comboBoxBand, () -> {
            if (txCAut.isVisible()) {
                FormatGeral.focarSelecionando(txCAut);
            } else {
                bReceber.requestFocus();
            }
        });
        txCAut.setOnAction(e -> bReceber.requestFocus());
        configurarEnterBotao(bReceber, bReceber::fire);
        configurarEnterBotao(bCancelar, bCancelar::fire);
    }

    private void configurarEnterCombo(ComboBox<?> combo, Runnable proximaAcao) {
        // The first Enter on a closed combo opens its list and is consumed, so the key's release
        // finds the list open and does not advance.
        combo.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && !combo.isShowing()) {
                combo.show();
                event.consume();
            }
        });

        // A release that finds the list closed, as after a choice confirms and hides it, moves on
        // to the next control in a later pulse.
        combo.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.ENTER && !combo.isShowing()) {
                Platform.runLater(proximaAcao);
                event.consume();
            }
        });
    }

    private void configurarEnterBotao(Button botao, Runnable acao) {
        // Enter fires the button in the filter and is consumed, so the button's own key handling
        // does not act a second time.
        botao.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                acao.run();
                event.consume();
            }
        });
    }

    private void focarAbrindo(ComboBox<?> combo) {
        combo.requestFocus();
        // The list opens in a later pulse, after the focus request has taken effect.
        Platform.runLater(combo::show);
    }

    private void carregar() throws Exception {
        boxEquip.getItems().clear();

        SquemaPg squemaCartao = PdvContext.getSquemaCartao();
        // The loaded scheme is preferred; the static loader runs only when no scheme is loaded.
        maquininhas = obterMaquininhas(squemaCartao, SquemaPg::consultarMaquininhas);

        maquininhas.forEach(maquininha -> boxEquip.getItems().add(maquininha.getNomeMaquininha()));

        // A failed brand query is only printed; the machines stay loaded and the brand combo stays
        // empty, so the brand lookup in receber finds no row.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM inf_tband");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                comboBoxBand.getItems().add(rs.getString("bandeira"));
            }
        } catch (Exception e) {
            System.err.println("Erro ao setar CPNJ da maquininha" + e.getMessage());
        }

        if (!boxEquip.getItems().isEmpty()) {
            // Selecting the first machine and calling setar fills the operations, so a usable
            // default pair exists at once.
            boxEquip.getSelectionModel().selectFirst();
            setar();
        }
        if (!comboBoxBand.getItems().isEmpty()) {
            comboBoxBand.getSelectionModel().selectFirst();
        }
    }

    private void atalho() {
        if (atalhosConfigurados) {
            return;
        }
        atalhosConfigurados = true;
        // Added as a scene filter, so these keys act before the focused control sees them. Escape
        // goes through fechar and stores a cancelled result, F1 cancels, F3 opens the operation
        // list and F2 opens the machine list.
        stage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                fechar();
                e.consume();
            }
            if (e.getCode() == KeyCode.F1) {
                cancelar();
                e.consume();
            }
            if (e.getCode() == KeyCode.F3) {
                focarAbrindo(boxFormaDePagamento);
                e.consume();
            }
            if (e.getCode() == KeyCode.F2) {
                focarAbrindo(boxEquip);
                e.consume();
            }
        });
    }

    private void receber() {
        try {
            // Rounded HALF_EVEN to cents: 10.005 becomes 10.00 and 10.015 becomes 10.02.
            valorCartao = FormatGeral.parseDinheiro(txCartao.getText()).setScale(2, RoundingMode.HALF_EVEN);

            // Zero or less and anything above the maximum (rounded up to cents in init) are refused.
            // Equal to the maximum is accepted.
            if (valorCartao.compareTo(BigDecimal.ZERO) <= 0 || valorCartao.compareTo(valorMaximo) >= 1) {
                throw new Exception("O valor informado não pode ser nulo\nO valor informado não pode ser maior que o campo \"Falta receber\".");
            }

            // Throws when no machine and operation pair matches, including a null machine or
            // operation; the catch below shows the message.
            Tipo tipo = localizarTipo(maquininhas, boxEquip.getValue(), boxFormaDePagamento.getValue());
            // Debit and meal-voucher types always make one entry, whatever installment count the
            // type holds.
            int totalParcelas = tipo.isDebito() || tipo.isValeRef() ? 1 : tipo.getParcela();

            // This calendar is the first due date; parcelaMesAMes moves it forward in place for
            // each later installment.
            Calendar calendar = Datas.adicionarDiasUteis(tipo.getDias());

            cartaoList = new ListCartaoXML();
            cartaoList.setDataVendCartao(calendar.getTime());
            cartaoList.setValorCartao(valorCartao);
            cartaoList.setIdGrupocartao(tipo.getIdGrupoCartao());
            cartaoList.setIndex(tipo.getIndex());
            cartaoList.setMaquininha(boxEquip.getValue());
            cartaoList.setcAut(txCAut.getText());

            try (Connection cx = new ConexaoBD().conexao_2) {
                // Looks up the machine by the selected name; when no row matches, the CNPJ and TEF
                // flag stay unset and the receipt shows no CNPJ.
                PreparedStatement ps = cx.prepareStatement("SELECT cnpj, tef_habilitado FROM tbl_grupocartao WHERE grupocartao = ?");
                ps.setString(1, boxEquip.getValue());
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    cartaoList.setCnpjMaquininha(rs.getString("cnpj"));
                    cartaoList.setTefHabilitado(rs.getBoolean("tef_habilitado"));
                }

                // The authorization code is required only when the machine has a non-empty CNPJ,
                // the code field is empty and the permission demands card data; the thrown error
                // is caught below, which focuses the code field.
                if (cartaoList.getCnpjMaquininha() != null
                        && !cartaoList.getCnpjMaquininha().equals("")
                        && txCAut.getText().equals("") && Permissao.isObrigarDadosCartao()) {
                    throw new Exception("É necessário informar o código de autorização no comprovante de pagamento do cartão");
                }

                ps = cx.prepareStatement("SELECT * FROM inf_tband WHERE bandeira = ?");
                ps.setString(1, comboBoxBand.getValue());
                rs = ps.executeQuery();
                if (rs.next()) {
                    cartaoList.settBand(rs.getString("id_tband"));
                }

                // The receipt shows the amount field's text as shown on screen, not the rounded
                // valorCartao.
                String comprovante = "COMPROVANTE DE PAGAMENTO \n \n";
                ps = cx.prepareStatement("SELECT razaosocial, cnpj FROM tbl_dadosdaempresa");
                rs = ps.executeQuery();
                if (rs.next()) {
                    comprovante += rs.getString("razaosocial") + " " + rs.getString("cnpj") + "\n";
                }
                comprovante += "VIA CLIENTE " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()) + "\n";
                comprovante += "TERMINAL: " + ArquivoConfiguracao.getMaquina() + "\n";
                comprovante += "BANDEIRA: " + (comboBoxBand.getValue() == null ? "" : comboBoxBand.getValue().toUpperCase()) + "\n";
                // The machine value cannot be null here, because localizarTipo has already thrown
                // for any name without a match.
                comprovante += "MÁQUININHA: " + boxEquip.getValue().toUpperCase()
                        + " " + (cartaoList.getCnpjMaquininha() == null ? "" : cartaoList.getCnpjMaquininha())
                        + "\n";
                comprovante += "FORMA DE PAGAMENTO: " + boxFormaDePagamento.getValue() + "\n";
                comprovante += "VALOR FINAL: " + txCartao.getText() + "\n";

                cartaoList.setComprovanteDoSistema(comprovante);

                ArrayList<ListCartao> listaCartao = new ArrayList<>();
                // A unificarParcela of 1 makes a single entry for the whole value; any other value
                // splits it month by month.
                if (tipo.getUnificarParcela() == 1) {
                    parcelaUnificadas(listaCartao, tipo, calendar);
                } else {
                    parcelaMesAMes(listaCartao, tipo, calendar, totalParcelas);
                }

                // Stored before fechar, so fechar does not replace it with a cancelled result.
                resultado = new PagarCartaoResultado(true, valorCartao, cartaoList, listaCartao,
                        tipo.isDebito(), tipo.getParcela(), tipo.isValeRef());
                fechar();
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            // Focus goes to the authorization code when the code is required, visible and blank;
            // otherwise it goes back to the amount.
            if (Permissao.isObrigarDadosCartao() && txCAut.isVisible() && txCAut.getText().isBlank()) {
                FormatGeral.focarSelecionando(txCAut);
            } else {
                FormatGeral.focarSelecionando(txCartao);
            }
        }
    }

    /**
     * Makes one entry for the whole amount, due on the base date as adjusted by Datas.checaFDS.
     * The tax is amount times rate, with no rounding to cents, and the net amount is the amount
     * minus that tax.
     */
    private void parcelaUnificadas(ArrayList<ListCartao> listaCartao, Tipo tipo, Calendar calendar) {
        ListCartao list = new ListCartao();
        list.setDataVencimento(Datas.checaFDS(calendar).getTime());

        BigDecimal valorTaxa = valorCartao.multiply(tipo.getTaxa());
        list.setTaxa(valorTaxa);
        list.setValorBruto(valorCartao);
        list.setValorLiquido(valorCartao.subtract(valorTaxa));
        list.setFormaPagamento(tipo.getForma());
        list.setMaquina(tipo.getIdMaquina());

        listaCartao.add(list);
    }

    private void parcelaMesAMes(ArrayList<ListCartao> listaCartao, Tipo tipo, Calendar calendar, int index) {
        // Each installment is rounded UP to cents, and the last one absorbs the remainder, which
        // is zero or negative. Example: 100.00 in 3 gives 33.34 each and a remainder of 100.00 -
        // 100.02 = -0.02, so the entries are 33.34, 33.34 and 33.32.
        BigDecimal valorCartaoT = valorCartao.divide(new BigDecimal(index), MathContext.DECIMAL64);
        valorCartaoT = valorCartaoT.setScale(2, RoundingMode.UP);

        BigDecimal valorRema = valorCartao.subtract(valorCartaoT.multiply(new BigDecimal(index)));

        for (int i = 0; i < index; i++) {
            if (i > 0) {
                // Each later installment is due 30 days after the one before it, counted on the
                // same calendar.
                calendar.add(Calendar.DATE, 30);
            }

            if (index == i + 1) {
                valorCartaoT = valorCartaoT.add(valorRema);
            }

            ListCartao list = new ListCartao();
            list.setDataVencimento(Datas.checaFDS(calendar).getTime());
            // The observation numbers the entry, for example (2/3).
            list.setObs("(" + (i + 1) + "/" + index + ")");

            BigDecimal valorTaxa = valorCartaoT.multiply(tipo.getTaxa());
            list.setTaxa(valorTaxa);
            list.setValorBruto(valorCartaoT);
            list.setValorLiquido(valorCartaoT.subtract(valorTaxa));
            list.setFormaPagamento(tipo.getForma());
            list.setMaquina(tipo.getIdMaquina());

            listaCartao.add(list);
        }
    }

    private void cancelar() {
        resultado = PagarCartaoResultado.cancelado();
        fechar();
    }

    /**
     * Ensures a result exists and tries to find the stage from the scene when none was registered;
     * if none is found, nothing is closed.
     */
    private void fechar() {
        if (resultado == null) {
            resultado = PagarCartaoResultado.cancelado();
        }
        if (stage == null) {
            registrarStagePelaScene();
        }
        if (stage != null) {
            stage.close();
        }
    }

    private void registrarStagePelaScene() {
        Scene scene = bReceber.getScene();
        if (scene == null) {
            return;
        }

        Window janela = scene.getWindow();
        // Only a Stage window is used; also installs the shortcuts once the stage is known.
        if (janela instanceof Stage stageAtual) {
            stage = stageAtual;
            registrarAtalhoSePossivel();
        }
    }

    private void registrarAtalhoSePossivel() {
        if (stage == null || stage.getScene() == null) {
            return;
        }

        atalho();
    }

    private void setar() {
        // The current operation is kept and restored after the list is rebuilt; if there is none,
        // the first item is selected. Every machine with the selected name adds its types.
        String selecionado = boxFormaDePagamento.getValue();
        boxFormaDePagamento.getItems().clear();

        if (boxEquip.getValue() == null) {
            return;
        }

        maquininhas.stream()
                .filter(e -> e.getNomeMaquininha().equals(boxEquip.getValue()))
                .forEach(e -> boxFormaDePagamento.getItems().addAll(e.getTodosTipos()));

        if (selecionado != null) {
            boxFormaDePagamento.setValue(selecionado);
        }
        if (boxFormaDePagamento.getValue() == null && !boxFormaDePagamento.getItems().isEmpty()) {
            boxFormaDePagamento.getSelectionModel().selectFirst();
        }
    }

    static List<Maquininha> obterMaquininhas(SquemaPg squemaCartao, MaquininhasLoader maquininhasLoader)
            throws Exception {
        // The scheme's list wins whenever a scheme is loaded; the loader parameter lets tests
        // supply the machines.
        return squemaCartao == null ? maquininhasLoader.carregar() : squemaCartao.getMaquininhas();
    }

    /**
     * Returns the first type whose name equals the operation, from the first machine with a
     * matching name that has one; any miss ends in the thrown exception.
     */
    static Tipo localizarTipo(List<Maquininha> maquininhas, String maquininha, String operacao) throws Exception {
        for (Maquininha item : maquininhas) {
            if (!item.getNomeMaquininha().equals(maquininha)) {
                continue;
            }
            for (Tipo tipo : item.getTipos()) {
                if (tipo.getTipo().equals(operacao)) {
                    return tipo;
                }
            }
        }
        throw new Exception("Selecione uma maquininha e uma operação de cartão válidas.");
    }

    @FunctionalInterface
    interface MaquininhasLoader {
        List<Maquininha> carregar() throws Exception;
    }
}

package norvotor.ui.util;

import conexao.ConexaoBD;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Esta é uma CLASSE AUXILIAR.
 * Ela foi criada para guardar métodos "estáticos" (aqueles que a gente chama sem precisar do 'new').
 * A ideia é usar para mostrar janelinhas de alerta simples em várias telas diferentes,
 * sem precisar escrever aquele mesmo código grande toda hora.
 */
public class Alerta {

    /**
     * Any message containing this constraint name is replaced with user guidance.
     */
    private static final String RESTRICAO_LOTE_ATIVO_IDENTIFICADO = "ck_tbl_lote_ativo_identificado";
    /**
     * Case-insensitive and multiline. It accepts the English or Portuguese rejected-row text and
     * captures the second comma-separated value of the row. For example, "Failing row contains (7,
     * 42, null)" yields 42.
     */
    private static final Pattern PRODUTO_DA_LINHA_REJEITADA = Pattern.compile(
            "(?is)(?:Failing row contains|linha que falhou cont\u00e9m)\\s*\\(\\s*[^,]+,\\s*(\\d+)\\s*,");

    /**
     * Este método pode ser chamado de QUALQUER CLASSE.
     *
     * Basta usar: Alerta.mostrarAlerta(...);
     */
    public static void mostrarAlerta(Window owner, String header, String msg) {
        // Unlike the other variants, this one has no blank check and is shown even with empty
        // texts.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Atenção");
        alert.setHeaderText(mensagemParaUsuario(header));
        alert.setContentText(mensagemParaUsuario(msg));
        // The owner must be set before prepararDialogoDaTelaMigrada, which reads it back from the
        // dialog.
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);
        alert.showAndWait();
    }

    public static void mostrarInfo(Window owner, String header, String msg) {
        // Skips only when both texts are null or blank. One filled text is enough to show the
        // dialog.
        if ((header == null || header.isBlank()) && (msg == null || msg.isBlank())) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Informação");
        alert.setHeaderText(mensagemParaUsuario(header));
        alert.setContentText(mensagemParaUsuario(msg));
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);
        alert.showAndWait();
    }

    /**
     * Alerta de informação com largura controlada.
     * Usa pane.setMinWidth e pane.setPrefWidth para garantir o tamanho visual.
     *
     * @param owner  Janela pai (pode ser null)
     * @param header Texto de cabeçalho (ex.: “Cadastro de Boletos”)
     * @param msg    Mensagem principal
     * @param lagura Largura em pixels
     */
    public static void mostrarInfo(Window owner, String header, String msg, int lagura) {
        if ((header == null || header.isBlank()) && (msg == null || msg.isBlank())) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Informação");
        alert.setHeaderText(mensagemParaUsuario(header));
        alert.setContentText(mensagemParaUsuario(msg));

        // Controle de largura via DialogPane
        DialogPane pane = alert.getDialogPane();
        // Min and pref are both set so the pane neither shrinks below nor opens wider than the
        // requested width.
        pane.setMinWidth(lagura);    // Largura mínima
        pane.setPrefWidth(lagura);   // Largura preferida

        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);

        alert.showAndWait();
    }


    /**
     * Alerta simples (WARNING) com título padrão "Atenção".
     */
    public static void mostrarAlerta(Window owner, String msg) {
        if (msg == null || msg.isBlank()) return;
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Atenção");
        alert.setHeaderText(null);
        alert.setContentText(mensagemParaUsuario(msg));
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);
        alert.showAndWait();
    }

    /**
     * Alerta simples (INFORMATION) com título padrão "Informação".
     */
    public static void mostrarInfo(Window owner, String msg) {
        if (msg == null || msg.isBlank()) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Informação");
        alert.setHeaderText(null);
        alert.setContentText(mensagemParaUsuario(msg));
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);
        alert.showAndWait();
    }

    /**
     * Alerta de informação que fecha também com clique ou Escape, mas continua
     * exigindo uma ação consciente do operador para não sumir sem leitura.
     */
    public static void mostrarInfoCliqueOuEscape(Window owner, String msg) {
        if (msg == null || msg.isBlank()) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Informação");
        alert.setHeaderText(null);
        alert.setContentText(mensagemParaUsuario(msg));
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);
        configurarFechamentoPorCliqueOuEscape(alert);
        alert.showAndWait();
    }

    /**
     * Every key event on the pane is consumed, so Enter, Space or typing cannot close the dialog.
     * Escape is the only key that closes it.
     */
    private static void configurarFechamentoPorCliqueOuEscape(Alert alert) {
        AtomicBoolean fechamentoAutorizado = new AtomicBoolean(false);
        DialogPane painel = alert.getDialogPane();

        painel.addEventFilter(KeyEvent.ANY, event -> {
            if (event.getEventType() == KeyEvent.KEY_PRESSED && event.getCode() == KeyCode.ESCAPE) {
                fechamentoAutorizado.set(true);
                alert.close();
            }
            event.consume();
        });

        Node botaoOk = painel.lookupButton(ButtonType.OK);
        if (botaoOk != null) {
            if (botaoOk instanceof Button botao) {
                // Without these flags, Enter or Escape would fire OK through the scene
                // accelerators.
                botao.setDefaultButton(false);
                botao.setCancelButton(false);
            }
            // The flag is set on press so the close request caused by the OK action sees it as
            // true.
            botaoOk.addEventFilter(MouseEvent.MOUSE_PRESSED,
                    event -> fechamentoAutorizado.set(true));
            // The reset is deferred so it runs after the action fired on release. Otherwise the
            // close request would still be refused.
            botaoOk.addEventFilter(MouseEvent.MOUSE_RELEASED,
                    event -> Platform.runLater(() -> fechamentoAutorizado.set(false)));
        }

        // Close requests without the flag, such as the window's close button, are consumed and the
        // dialog stays open.
        alert.setOnCloseRequest(event -> {
            if (!fechamentoAutorizado.get()) {
                event.consume();
            }
        });
    }

    /**
     * Enum simples para a resposta do usuário à confirmação.
     */
    public enum RespostaUsuario {SIM, NAO;}

    /**
     * Exibe uma caixa de confirmação (Sim/Não).
     *
     * @param owner   Janela-pai (pode ser null).
     * @param header  Linha de destaque (pode ser null ou vazia).
     * @param msg     Mensagem principal (pode ser null ou vazia).
     * @return RespostaUsuario que representa o clique (SIM quando o botão "Sim" é pressionado).
     */
    public static RespostaUsuario confirmar(Window owner, String header, String msg) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmação");
        // Header and message are shown as given, without mensagemParaUsuario.
        alert.setHeaderText(header);
        alert.setContentText(msg);

        // Botões customizados "Sim" e "Não"
        ButtonType btnSim = new ButtonType("Sim");
        ButtonType btnNao = new ButtonType("Não");
        alert.getButtonTypes().setAll(btnSim, btnNao);

        // Centraliza em relação à janela passada, se houver
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);

        // Exibe e espera resposta
        ButtonType resposta = alert.showAndWait().orElse(btnNao);

        // Converte em enum simples
        return (resposta == btnSim) ? RespostaUsuario.SIM : RespostaUsuario.NAO;
    }

    /**
     * <p>
     * <strong>Confirma uma ação do operador.</strong>
     * </p>
     *
     * <p>
     * Exibe uma caixa padronizada de confirmação e retorna
     * {@code true} somente quando o usuário escolher a
     * confirmação positiva da ação.
     * </p>
     *
     * @param owner
     * Janela pai que deve permanecer bloqueada enquanto a
     * confirmação estiver aberta; pode ser {@code null}.
     *
     * @param pergunta
     * Texto claro exibido ao operador antes da confirmação.
     *
     * @return
     * {@code true} quando ele confirma a ação;
     * {@code false} quando ele cancela a operação.
     */
    public static boolean confirmar(Window owner, String pergunta) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmação");
        alert.setHeaderText(null);
        alert.setContentText(pergunta);

        ButtonType btnSim = new ButtonType("Sim");
        ButtonType btnNao = new ButtonType("Não");
        alert.getButtonTypes().setAll(btnSim, btnNao);

        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(alert);

        ButtonType resposta = alert.showAndWait().orElse(btnNao);
        return resposta == btnSim;
    }

    public static void alertaFormatada(Window owner, String titulo, String msg) {
        // Cria um TextArea para exibir o conteúdo formatado
        TextArea area = new TextArea(msg);
        area.setEditable(false); // somente leitura
        // Wrapping is off so lines keep their monospaced alignment. The text is shown raw, without
        // mensagemParaUsuario.
        area.setWrapText(false); // não quebra linha — mantém quebras '\n'
        area.setFont(javafx.scene.text.Font.font("monospaced", 12)); // fonte fixa estilo terminal

        // Cria o alerta padrão
        Alert alerta = new Alert(Alert.AlertType.INFORMATION);
        alerta.setTitle(titulo);
        alerta.getDialogPane().setContent(area); // substitui o conteúdo padrão
        alerta.setResizable(true); // permite redimensionar
        // Controle correto de largura e altura
        alerta.getDialogPane().setPrefWidth(850);
        alerta.getDialogPane().setPrefHeight(500);

        if (owner != null) {
            alerta.initOwner(owner); // associa à janela pai
            alerta.initModality(Modality.WINDOW_MODAL); // bloqueia interações com a janela pai
        }
        prepararDialogoDaTelaMigrada(alerta);

        alerta.showAndWait(); // exibe e aguarda fechamento
    }

    /**
     * Abre um diálogo de entrada de texto com título customizável.
     *
     * @param owner         janela-pai (bloqueia interação com ela)
     * @param titulo        título da janela
     * @param header        linha de destaque
     * @param prompt        rótulo acima do campo
     * @param valorInicial  valor pré-preenchido
     * @return String digitada ou {@code null} se cancelado
     */
    public static String pedirTexto(Window owner,
                                    String titulo,
                                    String header,
                                    String prompt,
                                    String valorInicial) {

        TextInputDialog d = new TextInputDialog(valorInicial);
        d.setTitle(titulo);
        d.setHeaderText(header);
        d.setContentText(prompt);

        if (owner != null) {
            d.initOwner(owner);
            d.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(d);
        // Returns null on cancel. OK with an empty field returns an empty string.
        return d.showAndWait().orElse(null);
    }


    /**
     * Abre um diálogo de entrada onde o botão OK
     * ficará ativado apenas se o campo de texto estiver preenchido.
     *
     * @param owner   - Janela pai (pode ser null)
     * @param titulo  - Título da janela
     * @param header  - Cabeçalho (mensagem principal)
     * @param prompt  - Texto de ajuda para o campo
     * @return O texto digitado ou null se cancelado
     */
    public static String pedirTextoObrigatorio(Window owner,
                                               String titulo,
                                               String header,
                                               String prompt) {

        TextInputDialog d = new TextInputDialog();

        // Associa à janela pai (se existir)
        if (owner != null) {
            d.initOwner(owner);
            d.initModality(Modality.WINDOW_MODAL);
        }

        // Configurações visuais
        d.setTitle(titulo);
        d.setHeaderText(header);
        d.setContentText(prompt);

        // Pega o botão OK
        javafx.scene.Node btnOk = d.getDialogPane().lookupButton(ButtonType.OK);

        // Liga o OK ao campo de texto (fica desabilitado se estiver vazio)
        btnOk.disableProperty().bind(d.getEditor().textProperty().isEmpty());
        prepararDialogoDaTelaMigrada(d);

        // Exibe e espera resposta
        return d.showAndWait().orElse(null);
    }

    /**
     * Devolve o texto informado numa caixa multiline.
     *
     * @param owner        janela-pai
     * @param titulo       título da janela
     * @param header       cabeçalho
     * @param textoInicial conteúdo pré-carregado (pode ser vazio)
     * @return String digitada ou null se cancelado
     */
    public static String pedirTextoLongo(Window owner,
                                         String titulo,
                                         String header,
                                         String textoInicial) {

        Dialog<String> dlg = new Dialog<>();
        dlg.setTitle(titulo);
        dlg.setHeaderText(header);

        TextArea area = new TextArea(textoInicial);
        area.setPrefColumnCount(60);   // largura ≈ 60 colunas
        area.setPrefRowCount(12);      // altura ≈ 12 linhas
        dlg.getDialogPane().setContent(area);

        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel maps to null, so showAndWait returns empty and the method yields null.
        dlg.setResultConverter(bt -> (bt == ButtonType.OK) ? area.getText() : null);

        if (owner != null) {
            dlg.initOwner(owner);
            dlg.initModality(Modality.WINDOW_MODAL);
        }
        prepararDialogoDaTelaMigrada(dlg);

        return dlg.showAndWait().orElse(null);
    }

    static String mensagemParaUsuario(String mensagem) {
        return mensagemParaUsuario(mensagem, Alerta::buscarNomeProduto);
    }

    /**
     * Messages without the constraint name are returned unchanged, including null. The lookup is a
     * parameter so it can be replaced. The default runs one database query per translated message.
     */
    static String mensagemParaUsuario(String mensagem, IntFunction<String> buscarNomeProduto) {
        if (mensagem == null || !mensagem.contains(RESTRICAO_LOTE_ATIVO_IDENTIFICADO)) {
            return mensagem;
        }

        // The technical text goes only to stderr and never reaches the dialog.
        System.err.println("[Alerta] Detalhe técnico ocultado do usuário: " + mensagem);
        Integer idProduto = extrairIdProduto(mensagem);
        String identificacaoProduto = identificarProduto(idProduto, buscarNomeProduto);

        return """
                Produto: %s

                Problema encontrado:
                Esse produto possui um lote antigo sem o número do lote cadastrado. Por segurança, o sistema não movimentou nenhuma quantidade desse lote.

                Como corrigir:
                1. Acesse Relatório > Lote e Validade.
                2. Localize o produto marcado como inconsistente e clique em Revisar.
                3. Informe o número real do lote e confirme a correção.

                Depois, tente a operação novamente. Se você não tiver permissão, chame o responsável pelo sistema.
                """.formatted(identificacaoProduto);
    }

    /**
     * Returns null when there is no match or the number overflows int, for example 3000000000.
     */
    private static Integer extrairIdProduto(String mensagem) {
        Matcher matcher = PRODUTO_DA_LINHA_REJEITADA.matcher(mensagem);
        if (!matcher.find()) {
            return null;
        }

        try {
            return Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException ignorado) {
            return null;
        }
    }

    /**
     * There are three outcomes: "não identificado", "código interno 42", or "Cimento (código
     * interno 42)".
     */
    private static String identificarProduto(Integer idProduto, IntFunction<String> buscarNomeProduto) {
        if (idProduto == null) {
            return "não identificado";
        }

        String nome = buscarNomeProduto.apply(idProduto);
        if (nome == null || nome.isBlank()) {
            return "código interno " + idProduto;
        }
        return nome.trim() + " (código interno " + idProduto + ")";
    }

    /**
     * Returns the grupoproduto column of the matching row. Any failure is logged and turned into
     * null, so the message falls back to the internal code.
     */
    private static String buscarNomeProduto(int idProduto) {
        String sql = "SELECT grupoproduto FROM tbl_produto WHERE id_produto = ?";
        try (ConexaoBD db = new ConexaoBD();
             PreparedStatement ps = db.conexao_2.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("grupoproduto") : null;
            }
        } catch (Exception e) {
            System.err.println("[Alerta] Não foi possível identificar o produto " + idProduto + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing without an owner, without a scene, or when the owner's root does not carry the
     * origin scale.
     */
    private static void prepararDialogoDaTelaMigrada(javafx.scene.control.Dialog<?> dialogo) {
        Window origem = dialogo.getOwner();
        if (origem != null
                && origem.getScene() != null
                && JanelaAuxiliar.possuiEscalaDaOrigem(origem.getScene().getRoot())) {
            JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, origem);
        }
    }

}

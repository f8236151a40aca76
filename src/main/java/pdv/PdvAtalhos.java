/*
 * Translates PDV key presses into PdvAcao values and hooks that translation into a JavaFX scene.
 * resolver is a pure lookup. It checks F4 first, then keys that act whatever modifiers are held,
 * then the ALT table, then the Ctrl table. instalar adds a KEY_PRESSED event filter to the scene.
 * When the filter finds an action, it passes the action to the executor and consumes the event.
 * Keys with no action pass through untouched.
 */
package pdv;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Tradução pura entre teclas do PDV e ações.
 */
public final class PdvAtalhos {

    /**
     * Checked before the modifier tables, so these keys win even with a modifier held: Alt+F5
     * still gives PAGAR_DINHEIRO. Map.ofEntries rejects duplicate keys when the class initialises.
     */
    private static final Map<KeyCode, PdvAcao> ACOES_DIRETAS = Map.ofEntries(
            Map.entry(KeyCode.F1, PdvAcao.FOCAR_CODIGO_PRODUTO),
            Map.entry(KeyCode.ESCAPE, PdvAcao.EXIBIR_CUPOM),
            Map.entry(KeyCode.F2, PdvAcao.FOCAR_QUANTIDADE),
            Map.entry(KeyCode.F3, PdvAcao.PESQUISAR_PRODUTO),
            Map.entry(KeyCode.F5, PdvAcao.PAGAR_DINHEIRO),
            Map.entry(KeyCode.F6, PdvAcao.PAGAR_CARTAO),
            Map.entry(KeyCode.F7, PdvAcao.PAGAR_BANCO),
            Map.entry(KeyCode.F8, PdvAcao.PAGAR_POS_PAGO),
            Map.entry(KeyCode.F9, PdvAcao.INFORMAR_CLIENTE),
            Map.entry(KeyCode.F10, PdvAcao.FINALIZAR_FATURAMENTO),
            Map.entry(KeyCode.F11, PdvAcao.PESAR_PRODUTO),
            Map.entry(KeyCode.F12, PdvAcao.EMITIR_NOTA_FISCAL),
            Map.entry(KeyCode.PAGE_UP, PdvAcao.ROLAR_CUPOM_PARA_CIMA),
            Map.entry(KeyCode.PAGE_DOWN, PdvAcao.ROLAR_CUPOM_PARA_BAIXO)
    );

    /**
     * Used only when ALT is down and the key is not in ACOES_DIRETAS. SUBTRACT and MINUS share the
     * item discount, so the numeric-pad and main-row minus keys act alike. ADD, PLUS and EQUALS
     * all give the apportioned discount.
     */
    private static final Map<KeyCode, PdvAcao> ACOES_ALT = Map.ofEntries(
            Map.entry(KeyCode.U, PdvAcao.EXCLUIR_ULTIMO_ITEM),
            Map.entry(KeyCode.I, PdvAcao.EXCLUIR_ITEM),
            Map.entry(KeyCode.A, PdvAcao.PESQUISAR_PEDIDO_ABERTO),
            Map.entry(KeyCode.D, PdvAcao.EXCLUIR_PEDIDO),
            Map.entry(KeyCode.E, PdvAcao.INFORMAR_VEICULO_OU_EQUIPAMENTO),
            Map.entry(KeyCode.L, PdvAcao.LOGOFF),
            Map.entry(KeyCode.SUBTRACT, PdvAcao.APLICAR_DESCONTO_ITEM),
            Map.entry(KeyCode.MINUS, PdvAcao.APLICAR_DESCONTO_ITEM),
            Map.entry(KeyCode.ADD, PdvAcao.APLICAR_DESCONTO_RATEIO),
            Map.entry(KeyCode.PLUS, PdvAcao.APLICAR_DESCONTO_RATEIO),
            Map.entry(KeyCode.EQUALS, PdvAcao.APLICAR_DESCONTO_RATEIO),
            Map.entry(KeyCode.Q, PdvAcao.PESQUISAR_PEDIDO_SAT),
            Map.entry(KeyCode.V, PdvAcao.INFORMAR_VENDEDOR),
            Map.entry(KeyCode.W, PdvAcao.CONSULTAR_PEDIDOS_FATURADOS),
            Map.entry(KeyCode.T, PdvAcao.MARCAR_PEDIDO_PARA_ENTREGA),
            Map.entry(KeyCode.G, PdvAcao.ABRIR_GAVETA),
            Map.entry(KeyCode.P, PdvAcao.CONSULTAR_PRECO),
            Map.entry(KeyCode.N, PdvAcao.NOVO_REGISTRO),
            Map.entry(KeyCode.X, PdvAcao.ABRIR_ADMINISTRATIVO_TEF)
    );

    /**
     * E, L, D and A also appear in ACOES_ALT. With both Alt and Ctrl held, the ALT table is
     * consulted first, so Ctrl+Alt+L resolves to LOGOFF, not PAGAR_CREDITO_LOJA.
     */
    private static final Map<KeyCode, PdvAcao> ACOES_CONTROL = Map.of(
            KeyCode.R, PdvAcao.RECEBER_POS_PAGO,
            KeyCode.S, PdvAcao.SANGRIA,
            KeyCode.F, PdvAcao.FECHAR_CAIXA,
            KeyCode.E, PdvAcao.ALTERNAR_TELA_EXPANDIDA,
            KeyCode.L, PdvAcao.PAGAR_CREDITO_LOJA,
            KeyCode.D, PdvAcao.ABRIR_DEVOLUCAO_PRODUTO,
            KeyCode.A, PdvAcao.ABRIR_CAIXA
    );

    private PdvAtalhos() {
    }

    /**
     * Resolve o atalho pela combinação de teclas.
     *
     * @param codigo tecla principal pressionada.
     * @param alt indica se ALT está ativo.
     * @param control indica se Ctrl está ativo.
     * @return ação correspondente, quando houver.
     */
    public static Optional<PdvAcao> resolver(KeyCode codigo, boolean alt, boolean control) {
        // A null key fails fast with a NullPointerException whose message is "codigo".
        Objects.requireNonNull(codigo, "codigo");
        // F4 is decided before any table: Alt+F4 gives FECHAR_PDV, and plain F4 or Ctrl+F4 gives
        // ABRIR_MENU.
        if (codigo == KeyCode.F4) {
            return Optional.of(alt ? PdvAcao.FECHAR_PDV : PdvAcao.ABRIR_MENU);
        }

        PdvAcao direta = ACOES_DIRETAS.get(codigo);
        if (direta != null) {
            return Optional.of(direta);
        }

        if (alt) {
            PdvAcao acaoAlt = ACOES_ALT.get(codigo);
            if (acaoAlt != null) {
                return Optional.of(acaoAlt);
            }
        }

        if (control) {
            // ofNullable turns a Ctrl combination with no entry, such as Ctrl+Z, into an empty
            // result.
            return Optional.ofNullable(ACOES_CONTROL.get(codigo));
        }

        // Reached by an unmodified key outside ACOES_DIRETAS, such as a plain letter, so ordinary
        // typing gets no action.
        return Optional.empty();
    }

    /**
     * Instala o filtro global da janela PDV e consome atalhos reconhecidos.
     *
     * @param scene cena viva da tela PDV.
     * @param executor despachante da ação.
     */
    public static void instalar(Scene scene, Consumer<PdvAcao> executor) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(executor, "executor");

        // An event filter runs in the capture phase, before handlers on the focused node, so
        // shortcuts fire even while a text field has focus.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> resolver(
                event.getCode(),
                event.isAltDown(),
                event.isControlDown()
        ).ifPresent(acao -> {
            executor.accept(acao);
            // Consuming the event only after the executor returns stops the focused control from
            // also processing the key. If the executor throws, the event is not consumed.
            event.consume();
        }));
    }
}

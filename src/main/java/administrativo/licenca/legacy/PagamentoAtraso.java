/*
 * Shows an always-on-top overdue-payment warning with the blocking date. The window is sized from
 * base dimensions scaled to the screen the owner sits on. Every exit goes through fechar: the OK
 * button, the boleto button, and the title-bar close. fechar disables the buttons, waits three
 * seconds, closes the window and then calls the subclass's OK exactly once. The day counts in the
 * text depend on whether the plan is post-paid.
 */
package administrativo.licenca.legacy;

import administrativo.AdministrativoContext;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Tema;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public abstract class PagamentoAtraso extends Stage {

    /**
     * Base sizes, passed with the screen scale to AlraRem.rem to get the actual window size.
     */
    private static final double LARGURA_BASE = 620.0;
    private static final double ALTURA_BASE = 360.0;

    private final Label lbl1 = new Label("Mantenha seus pagamentos rigorosamente em dia");
    private final Label lbl2 = new Label();
    private final Label lbl3 = new Label("o sistema é bloqueado automaticamente.");
    private final Label lbl4 = new Label("Telefone e WhatsApp 0800 5550100");
    private final Label lbl5 = new Label("Caso já tenha feito o pagamento, por gentileza entrar em contato");
    private final Label lbl6 = new Label("para avisar que esta mensagem está aparecendo.");
    private final Label lbDtBloqueio = new Label();
    private final Button btOK = new Button("OK Estou ciente");
    private final Button btViewBoleto = new Button("Visualizar o boleto");
    /**
     * Set on the first call to fechar and never reset, so later clicks or close requests are
     * ignored.
     */
    private boolean fechamentoEmAndamento;

    public PagamentoAtraso(Window owner, String dtBloqueio) {
        setTitle("Aviso");
        if (owner != null) {
            initOwner(owner);
            initModality(Modality.WINDOW_MODAL);
        }
        setAlwaysOnTop(true);
        setResizable(false);
        double escalaTelaPrincipal = escalaTelaPrincipal(owner);
        setWidth(AlraRem.rem(escalaTelaPrincipal, LARGURA_BASE));
        setHeight(AlraRem.rem(escalaTelaPrincipal, ALTURA_BASE));

        // ícone
        Image icon = new Image(getClass().getResourceAsStream("/imagens/icone da janela.png"));
        getIcons().add(icon);

        // textos
        String diasVencido = AdministrativoContext.isPlanoPosPago() ? "30" : "3";
        String diaBloqueio = AdministrativoContext.isPlanoPosPago() ? "60" : "6";
        lbl2.setText("a licença está vencida a mais de " + diasVencido + " dias, lembrando que após o " + diaBloqueio + "º dia ");
        // The blocking date is shown exactly as the caller passed it, without formatting.
        lbDtBloqueio.setText("Data do Bloqueio: " + dtBloqueio);

        for (Label aviso : new Label[]{lbl1, lbl2, lbl3, lbl5, lbl6, lbDtBloqueio}) {
            aviso.getStyleClass().add("letra-painel-h2");
            // Wrapping lets long sentences fit inside the fixed window width.
            aviso.setWrapText(true);
        }
        lbl4.getStyleClass().add("letra-painel-h1");
        lbl4.setWrapText(true);

        btOK.setDefaultButton(true);
        btOK.getStyleClass().addAll("botao", "botao-invertido", "alra-largura-conteudo");
        btViewBoleto.getStyleClass().addAll("botao", "alra-largura-conteudo");

        HBox botoes = new HBox(16, btOK, btViewBoleto);
        botoes.setAlignment(Pos.CENTER_RIGHT);

        VBox box = new VBox(10, lbl1, lbl2, lbl3, lbDtBloqueio, lbl5, lbl6, lbl4, botoes);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(16));
        box.getStyleClass().add("painel");

        VBox root = new VBox(box);
        root.setPadding(new Insets(20));
        root.getStyleClass().add("backdown-secundaria");

        Scene scene = new Scene(root);
        Tema.aplicar(scene);
        setScene(scene);
        BotoesTemaInvertido.instalar(root);
        // The scale used to size the window is also forced on the root, so content and window
        // share one factor.
        AlraRem.definirEscalaForcada(root, escalaTelaPrincipal);
        AlraResponsivo.instalar(root);

        // ações
        btOK.setOnAction(e -> fechar());
        btViewBoleto.setOnAction(e -> {
            // The boleto viewer opens first; the warning then closes through the same delayed path
            // as OK.
            new VisualizarBoleto(this);
            fechar();
        });
        setOnCloseRequest(ev -> {
            // Consuming the event keeps the window open until fechar's delay ends, so a title-bar
            // close behaves like pressing OK.
            ev.consume();
            fechar(); // segue OK()
        });

        centerOnScreen();
        show();
    }

    private static double escalaTelaPrincipal(Window owner) {
        // Uses the first screen overlapping the owner's rectangle, falling back to the primary
        // screen when there is no owner or no match. Width and height are floored at 1 so a
        // zero-size owner still gives a valid rectangle.
        Screen tela = owner == null
                ? Screen.getPrimary()
                : Screen.getScreensForRectangle(owner.getX(), owner.getY(),
                                Math.max(1, owner.getWidth()), Math.max(1, owner.getHeight()))
                        .stream().findFirst().orElse(Screen.getPrimary());
        // Visual bounds are used, so the scale is derived from the screen's usable area.
        Rectangle2D area = tela.getVisualBounds();
        return AlraRem.escalaTelaPrincipal(area.getWidth(), area.getHeight());
    }

    private void fechar() {
        // The guard keeps the delay, close and OK from running twice when several exits are
        // triggered.
        if (fechamentoEmAndamento) {
            return;
        }
        fechamentoEmAndamento = true;
        btOK.setText("Carregando...");
        btOK.setDisable(true);
        btViewBoleto.setDisable(true);

        // During the 3-second pause the button reads "Carregando..." and both buttons stay
        // disabled. close() runs before OK(), so the warning is gone when the subclass continues.
        PauseTransition wait = new PauseTransition(Duration.seconds(3));
        wait.setOnFinished(e -> {
            close();
            OK();
        });
        wait.play();
    }

    /**
     * Runs on the JavaFX thread after the window has closed, once per window.
     */
    public abstract void OK();

}

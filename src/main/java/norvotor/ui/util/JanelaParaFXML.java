/*
 * Hosts an FXML view inside a Swing JFrame through a JFXPanel, for screens opened from Swing
 * windows. Each constructor builds the frame and sets the icon and close handler, then initFX
 * queues the FXML load on the FX thread. The controller exists only after that queued task runs,
 * and withController waits for it by queueing behind it. Closing disposes the frame and re-enables
 * and focuses the opener passed as grid.
 */
package norvotor.ui.util;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class JanelaParaFXML extends JFrame {

    private final JFrame grid;                // janela que abriu esta tela
    /**
     * Creating a JFXPanel starts the JavaFX runtime if it is not running. Field initializers run
     * before any constructor body.
     */
    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * Written on the FX thread inside initFX's queued task and read by withController and
     * getController. It is null until that task runs, and stays null if the load fails.
     */
    private Object controllerFXML;

    /**
     * Starts with the GroupLayout from initComponents; initFX swaps this for a BorderLayout that
     * holds the JFXPanel.
     */
    private JPanel jPanel1;

    /**
     * Opens maximized and becomes visible before returning.
     */
    public JanelaParaFXML(String origemFXML, String titulo, javax.swing.JFrame grid) {
        this.grid = grid;
        initComponents();
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setTitle(titulo);
        URL caminhoImagem = this.getClass().getResource("/imagens/icone da janela.png");
        if (caminhoImagem != null) {
            Image iconeJanela = Toolkit.getDefaultToolkit().getImage(caminhoImagem);
            setIconImage(iconeJanela);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        initFX(origemFXML);
        setVisible(true);
    }

    /**
     * Uses an explicit size and is centered over grid; with a null grid, Swing centers it on the
     * screen.
     */
    public JanelaParaFXML(int WIDTH, int HEIGHT, String origemFXML, String titulo, JFrame grid) {
        this.grid = grid;
        initComponents();
        setSize(WIDTH, HEIGHT);
        setLocationRelativeTo(grid);
        setTitle(titulo);
        URL caminhoImagem = this.getClass().getResource("/imagens/icone da janela.png");
        if (caminhoImagem != null) {
            Image iconeJanela = Toolkit.getDefaultToolkit().getImage(caminhoImagem);
            setIconImage(iconeJanela);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        initFX(origemFXML);
        setVisible(true);
    }

    /**
     * Same maximized setup as the first constructor, but setVisible is never called, so the caller
     * must show the frame.
     */
    public JanelaParaFXML(String origemFXML, String titulo, javax.swing.JFrame grid, boolean go) {
        this.grid = grid;
        // The jfxPanel initializer has already started the toolkit, so iniciar takes its
        // IllegalStateException branch; its lasting effect is that implicit exit is turned off.
        JavaFXInitializer.iniciar();
        initComponents();
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setTitle(titulo);
        URL caminhoImagem = this.getClass().getResource("/imagens/icone da janela.png");
        if (caminhoImagem != null) {
            Image iconeJanela = Toolkit.getDefaultToolkit().getImage(caminhoImagem);
            setIconImage(iconeJanela);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        initFX(origemFXML);
    }

    /**
     * Because the frame is set to DO_NOTHING_ON_CLOSE, this listener is the only path that closes
     * it from the title bar.
     */
    private void fechar() {
        dispose();
        // Habilita a janela que está chamando esta tela
        if (grid != null) {
            grid.setEnabled(true);
            grid.requestFocus();
        }
    }

    private void initComponents() {
        jPanel1 = new JPanel();

        // Stops Swing from closing the frame by itself, so fechar always runs and the opener gets
        // re-enabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Gives a 400x300 preferred size, which pack uses until the constructors maximize the
        // frame or set an explicit size.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 300, Short.MAX_VALUE)
        );

        getContentPane().add(jPanel1);

        pack();
    }

    private void initFX(String origemFXML) {
        jPanel1.setLayout(new BorderLayout());
        // Removes anything already in the panel so only the JFXPanel remains.
        jPanel1.removeAll();
        jPanel1.add(jfxPanel, BorderLayout.CENTER);
        jPanel1.revalidate();
        jPanel1.repaint();

        // Changes the JVM-wide default locale to pt-BR each time a frame is built, which affects
        // later default-locale formatting everywhere in the process.
        java.util.Locale.setDefault(new java.util.Locale("pt", "BR"));

        // The FXML is loaded and attached to the panel on the FX thread, so this method returns
        // before the view exists.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = FXMLResources.loader(origemFXML);
                Parent root = loader.load();
                controllerFXML = loader.getController();
                Scene scene = new Scene(root);
                Tema.aplicar(scene);
                jfxPanel.setScene(scene);
            } catch (IOException e) {
                // Only logged: the panel stays empty and the controller stays null.
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs after initFX's load because Platform.runLater runs tasks in the order they were
     * submitted. If the load failed, type.cast(null) yields null and the action receives null.
     */
    public <T> void withController(Class<T> type, Consumer<T> action) {
        Platform.runLater(() -> {
            T controller = type.cast(controllerFXML);
            action.accept(controller);
        });
    }

    /**
     * An unchecked cast that returns null if called before the queued load has run, for example
     * right after the constructor.
     */
    public <T> T getController() {
        return (T) controllerFXML;
    }
}

/*
 * Turns the stored drawer configuration into the global state in GavetaSettings and fires the
 * drawer. It fires either through a native serial library or by sending the configured command to
 * a printer. Configuration flows from GavetaFileDAO into a GavetaConfig and then through
 * aplicarConfiguracao into GavetaSettings. testar acts only on what GavetaSettings holds, so
 * aplicarConfiguracao must run before it.
 */
package ajuste.gaveta.service;

import ajuste.gaveta.dao.GavetaFileDAO;
import ajuste.gaveta.model.GavetaConfig;
import ajuste.gaveta.model.ImpressoraConfig;

import norvotor.ui.impressora.Impressora;

import com.sun.jna.Native;

import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Centraliza regras de acionamento da gaveta,
 * sem acoplamento direto com componentes gráficos.
 */
public class GavetaService {

    interface ImpressoraGateway {

        List<String> listarImpressoras();

        String impressoraPadrao();

        void detectarImpressora(String selecionada);

        boolean imprimirSemPular(String texto);
    }

    interface GavetaLoader {

        GavetaDll.GavetaMenno carregar(String caminhoBiblioteca);
    }

    /**
     * Default gateway. Listing, detection and printing delegate to an Impressora instance, and the
     * default printer comes from the Java print service lookup, which returns null when none is
     * installed.
     */
    static final class ImpressoraGatewayPadrao implements ImpressoraGateway {

        private final Impressora impressora;

        ImpressoraGatewayPadrao() {
            this(new Impressora());
        }

        ImpressoraGatewayPadrao(Impressora impressora) {
            this.impressora = impressora;
        }

        @Override
        public List<String> listarImpressoras() {
            return impressora.retornaImressora();
        }

        @Override
        public String impressoraPadrao() {
            PrintService padrao = PrintServiceLookup.lookupDefaultPrintService();
            return padrao == null ? null : padrao.getName();
        }

        @Override
        public void detectarImpressora(String selecionada) {
            impressora.detectaImpressoras(selecionada);
        }

        @Override
        public boolean imprimirSemPular(String texto) {
            return impressora.imprimeSemPular(texto);
        }
    }

    private final GavetaFileDAO dao;
    private final ImpressoraGateway impressoraGateway;
    private final GavetaLoader gavetaLoader;

    public GavetaService() {
        this(new GavetaFileDAO(), new ImpressoraGatewayPadrao(), caminho -> Native.loadLibrary(caminho, GavetaDll.GavetaMenno.class));
    }

    GavetaService(GavetaFileDAO dao, ImpressoraGateway impressoraGateway, GavetaLoader gavetaLoader) {
        this.dao = dao;
        this.impressoraGateway = impressoraGateway;
        this.gavetaLoader = gavetaLoader;
    }

    public List<String> listarImpressoras() {
        return impressoraGateway.listarImpressoras();
    }

    /**
     * Carrega configuração inicial:
     * - Lê modo em gaveta.txt
     * - Lê impressoraSelecionada em impressora.txt
     */
    public GavetaConfig carregarConfigInicial() {
        GavetaConfig cfg = dao.lerGaveta();
        ImpressoraConfig ic = dao.lerImpressoraSelecionada();
        // The returned config's portaSerialIndex is always 0, because lerGaveta never reads a
        // port, so a mode 1 loaded here is applied with port 1.
        cfg.setImpressoraSelecionada(ic.getSelecionada());
        return cfg;
    }

    /**
     * Dispara a gaveta usando a configuração atual persistida, sem abrir tela.
     */
    public void acionarConfiguracaoAtual() {
        GavetaConfig cfg = carregarConfigInicial();
        // Mode 0 means no drawer, so nothing is fired and no error is raised.
        if (cfg.getModo() == 0) {
            return;
        }
        // Modes 2 and up need a printer. A blank stored name falls back to the system default, and
        // the call fails only if that is also missing.
        if (cfg.getModo() >= 2 && estaEmBranco(cfg.getImpressoraSelecionada())) {
            cfg.setImpressoraSelecionada(impressoraGateway.impressoraPadrao());
        }
        if (cfg.getModo() >= 2 && estaEmBranco(cfg.getImpressoraSelecionada())) {
            throw new RuntimeException("Nenhuma impressora foi configurada para a gaveta.");
        }
        aplicarConfiguracao(cfg);
        // Modes above 5 or below 0 pass these checks, are mapped to disabled by
        // aplicarConfiguracao, and then make testar throw "Gaveta desabilitada.". For example,
        // mode 7 with a printer set ends this way.
        testar(cfg, null);
    }

    public void salvar(GavetaConfig cfg) throws Exception {
        // The printer name is written first and in every mode, so an IOException here leaves
        // gaveta.txt and the global settings untouched.
        dao.salvarImpressoraSelecionada(cfg.getImpressoraSelecionada());

        if (cfg.getModo() == 0) {
            // Deleting gaveta.txt makes the next lerGaveta report mode 0 again.
            dao.apagarGaveta();
        } else {
            dao.gravarGaveta(cfg.getModo());
        }

        aplicarConfiguracao(cfg);
    }

    public void aplicarConfiguracao(GavetaConfig cfg) {
        int modo = cfg == null ? 0 : cfg.getModo();

        switch (modo) {
            case 0 -> GavetaSettings.desabilitar();
            case 1 -> {
                // A port index of 0 or below is replaced by port 1.
                int porta = cfg.getPortaSerialIndex() > 0 ? cfg.getPortaSerialIndex() : 1;
                GavetaSettings.configurarSerial(porta);
            }
            case 2 ->
                GavetaSettings.configurarComando(2, "");
            case 3 ->
                GavetaSettings.configurarComando(3, "");
            case 4 ->
                GavetaSettings.configurarComando(4, "");
            case 5 ->
                GavetaSettings.configurarComando(5, "");
            default ->
                GavetaSettings.desabilitar();
        }
    }

    public void testar(GavetaConfig cfg, Object parent) {
        // Branches on the mode held in GavetaSettings, not on cfg. cfg is read only in the printer
        // branch, where it must be non-null.
        switch (GavetaSettings.getGavetaHabilitada()) {
            case 0 ->
                throw new RuntimeException("Gaveta desabilitada.");
            case 1 -> {
                try {
                    if (GavetaSettings.getGaveta() == null) {
                        // The native library is loaded and initialised only when no handle is
                        // stored. Later calls reuse the stored handle and only send operation 2.
                        GavetaSettings.setGaveta(gavetaLoader.carregar(GavetaSettings.getGavetaComando()));
                        GavetaSettings.getGaveta().DriverGaveta(GavetaSettings.getGavetaPorta(), 1);
                        GavetaSettings.getGaveta().GavetaConfigura(150, 3500);
                    }
                    GavetaSettings.getGaveta().DriverGaveta(GavetaSettings.getGavetaPorta(), 2);
                } catch (Exception e) {
                    // Any failure, including a failed library load, is rethrown as a
                    // RuntimeException that carries only the original message.
                    throw new RuntimeException("Erro ao acionar gaveta serial: " + e.getMessage());
                }
            }
            default -> {
                impressoraGateway.detectarImpressora(cfg.getImpressoraSelecionada());
                // Detection with the stored printer name runs before each print, and a false
                // result from the print call becomes an exception.
                if (!impressoraGateway.imprimirSemPular(GavetaSettings.getGavetaComando())) {
                    throw new RuntimeException("Não foi possível enviar o comando para a impressora selecionada.");
                }
            }
        }
    }

    private boolean estaEmBranco(String valor) {
        return valor == null || valor.isBlank();
    }
}

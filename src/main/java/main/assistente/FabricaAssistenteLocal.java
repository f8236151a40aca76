/*
 * Builds the assistant for a controller and hands it over, or reports why it cannot. When the IA
 * module is off, the controller is told the module is disabled. Otherwise the method creates the
 * remote service, a catalog bridge and a JDBC history repository. It wraps the service in a
 * history-recording assistant and passes that, with the bridge, to the controller. The bridge and
 * the history repository both get callbacks that recheck module access, and the history callback
 * also rechecks the session and database identity each time it runs. Any IllegalArgumentException
 * or IllegalStateException during setup becomes the controller's unavailable message.
 */
package main.assistente;

import administrativo.AdministrativoContext;

import assistente.consulta.PonteCatalogo;
import assistente.contrato.Assistente;
import assistente.historico.AssistenteComHistorico;
import assistente.historico.HistoricoJdbc;

import conexao.DatabaseSettings;

import consultas.seguranca.ContextoConsulta;

import core.model.AppContext;
import core.permissao.Modulos;

import ia.remota.ServicoIaRemoto;

import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Properties;

import main.relatorio.ConsultasRelatorioLocal;

public final class FabricaAssistenteLocal {

    private FabricaAssistenteLocal() {
    }

    public static boolean habilitado() { return Modulos.isIA(); }

    public static void configurar(AssistenteController controller) {
        if (!Modulos.isIA()) {
            controller.moduloDesativado();
            return;
        }
        try {
            // Checks module access again inside the try, so a failure here becomes an indisponivel
            // message rather than an exception reaching the caller.
            AcessoModuloIa.verificar();
            ServicoIaRemoto servico = new ServicoIaRemoto(
                    AdministrativoContext.idSistema,
                    AdministrativoContext.password);
            PonteCatalogo ponte = new PonteCatalogo(ConsultasRelatorioLocal.criarCatalogo(), () -> { AcessoModuloIa.verificar(); return ConsultasRelatorioLocal.contextoAtual(); }, FabricaAssistenteLocal::identidadeBase);
            // O histórico só é gravado enquanto a sessão e a base continuarem as mesmas da abertura.
            ContextoConsulta inicial = ConsultasRelatorioLocal.contextoAtual(); String base = identidadeBase(); Runnable validar = () -> { AcessoModuloIa.verificar(); if (!(inicial.equals(ConsultasRelatorioLocal.contextoAtual()) && base.equals(identidadeBase()))) throw new IllegalStateException("A sessão mudou. Reabra o assistente."); };
            Properties propriedades = new Properties();
            String url;
            // The URL and credentials are read under the same lock on DatabaseSettings.class that
            // identidadeBase takes. Connections keep using this captured snapshot even if the
            // settings change later.
            synchronized (DatabaseSettings.class) {
                url = "jdbc:postgresql://" + DatabaseSettings.getIpServidor()
                        + ":" + DatabaseSettings.getPorta() + "/" + DatabaseSettings.getDataBase();
                propriedades.setProperty("user", DatabaseSettings.getUser());
                propriedades.setProperty("password", DatabaseSettings.getSenha());
            }
            // These are PostgreSQL driver properties, given in seconds.
            propriedades.setProperty("connectTimeout", "8");
            propriedades.setProperty("socketTimeout", "30");
            HashSet<String> codigos = new HashSet<>();
            // Collects the consulta code of every tool the bridge exposes, so the repository
            // receives exactly the set of codes the catalog offers.
            for (Assistente.Ferramenta f : ponte.ferramentas()) codigos.add(f.consulta());
            // Each call of the supplier opens a new connection. The employee id is fixed from the
            // context captured at opening.
            HistoricoJdbc repositorio = new HistoricoJdbc(() -> DriverManager.getConnection(url, propriedades), validar, inicial.idFuncionario(), codigos, AppContext.versaoSistema);
            AssistenteComHistorico auditado = new AssistenteComHistorico(servico, repositorio);
            controller.configurar(auditado, ponte);
        } catch (IllegalArgumentException | IllegalStateException e) {
            controller.indisponivel(e.getMessage());
        }
    }

    /**
     * Identity is host, port and database joined as host:port/database, for example
     * servidor:5432/base.
     */
    private static String identidadeBase() { synchronized (DatabaseSettings.class) { return DatabaseSettings.getIpServidor() + ":" + DatabaseSettings.getPorta() + "/" + DatabaseSettings.getDataBase(); } }
}

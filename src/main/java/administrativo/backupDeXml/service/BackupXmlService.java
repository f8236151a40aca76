/*
 * Sits between the backup screen and BackupXmlDao. It loads the saved folder, seeding a default
 * derived from the installation folder when none is stored. It also saves a newly chosen folder
 * and maps each reset action to its flag column.
 */
package administrativo.backupDeXml.service;

import administrativo.AdministrativoContext;
import administrativo.backupDeXml.dao.BackupXmlDao;

import java.io.File;
import java.util.function.Supplier;

public class BackupXmlService {

    private final BackupXmlDao dao;
    private final Supplier<String> localInstalacaoSupplier;

    public BackupXmlService() {
        this(new BackupXmlDao(), () -> AdministrativoContext.localInstalacao);
    }

    BackupXmlService(BackupXmlDao dao, Supplier<String> localInstalacaoSupplier) {
        this.dao = dao;
        this.localInstalacaoSupplier = localInstalacaoSupplier;
    }

    /**
     * The default is built before the lookup so it can also be returned when the lookup or the
     * seeding insert throws. In that case nothing is saved.
     */
    public String carregarLocal() {
        String localPadrao = montarLocalPadrao(localInstalacaoSupplier.get());

        try {
            String localSalvo = dao.buscarLocal();

            if (localSalvo == null || localSalvo.isBlank()) {
                dao.inserirLocal(localPadrao);
                return localPadrao;
            }

            return localSalvo;
        } catch (Exception e) {
            return localPadrao;
        }
    }

    public void salvarLocal(String caminho) throws Exception {
        dao.atualizarLocal(caminho);
    }

    public void resetarEnvioServidor() throws Exception {
        dao.resetarEnvio("backup");
    }

    public void resetarEnvioEstacao1() throws Exception {
        dao.resetarEnvio("backup1");
    }

    public void resetarEnvioEstacao2() throws Exception {
        dao.resetarEnvio("backup2");
    }

    /**
     * Returns null for a null, blank or nonexistent path, so the caller skips setting an initial
     * directory.
     */
    public File diretorioInicial(String diretorioPadrao) {
        if (diretorioPadrao == null || diretorioPadrao.isBlank()) {
            return null;
        }

        File dir = new File(diretorioPadrao);
        return dir.exists() ? dir : null;
    }

    /**
     * For an installation folder named Sistema this yields C:\Sistema\NF XML.
     */
    public static String montarLocalPadrao(String localInstalacao) {
        return "C:\\" + localInstalacao + "\\NF XML";
    }
}

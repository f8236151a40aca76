/*
 * Turns the form's values into persisted settings plus generated files, delegating all storage and
 * file writing to CargaBalancaDao. carregarConfiguracoes passes straight through, and
 * gerarArquivos first saves every setting, then calls one DAO generator for each true flag,
 * destination A before B. Exceptions from the DAO propagate to the caller unchanged.
 */
package operacional.carregarBalanca.service;

import operacional.carregarBalanca.dao.CargaBalancaDao;
import operacional.carregarBalanca.model.CargaBalancaConfig;

public class CargaBalancaService {

    private final CargaBalancaDao dao;

    public CargaBalancaService() {
        this(new CargaBalancaDao());
    }

    /**
     * Package-private so that a different dao can be supplied; the public constructor builds a
     * default CargaBalancaDao.
     */
    CargaBalancaService(CargaBalancaDao dao) {
        this.dao = dao;
    }

    public CargaBalancaConfig carregarConfiguracoes() throws Exception {
        return dao.carregarConfiguracoes();
    }

    public void gerarArquivos(
            int versao300,
            int info300,
            int versao301,
            int info301,
            int versao302,
            int info302,
            String destinoA,
            String destinoB,
            boolean toledoA,
            boolean fizolaA,
            boolean itensMgvA,
            boolean toledoB,
            boolean fizolaB,
            boolean itensMgvB,
            String obs1,
            String obs2,
            String obs3,
            int versaoA,
            int versaoB) throws Exception {

        // Settings are saved before any file is written, so a failure during generation leaves the
        // new settings stored but later files unwritten.
        dao.salvarConfiguracoes(
                versao300,
                info300,
                versao301,
                info301,
                versao302,
                info302,
                obs1,
                obs2,
                obs3,
                destinoA,
                versaoA,
                destinoB,
                versaoB);

        // The flags are checked one by one rather than as a choice, so the service itself would
        // write several formats to one destination if the caller set more than one flag.
        if (toledoA) {
            dao.gerarArquivoToledo(destinoA, versao300, info300, versao301, info301, versao302, info302);
        }
        if (fizolaA) {
            dao.gerarArquivoFizola(destinoA, versao300, info300, versao301, info301, versao302, info302);
        }
        if (itensMgvA) {
            // Only the ItensMgv generator receives the three observation texts; the other two
            // formats get just the six integers.
            dao.gerarArquivoItensMgv(destinoA, versao300, info300, versao301, info301, versao302, info302, obs1, obs2, obs3);
        }
        if (toledoB) {
            dao.gerarArquivoToledo(destinoB, versao300, info300, versao301, info301, versao302, info302);
        }
        if (fizolaB) {
            dao.gerarArquivoFizola(destinoB, versao300, info300, versao301, info301, versao302, info302);
        }
        if (itensMgvB) {
            dao.gerarArquivoItensMgv(destinoB, versao300, info300, versao301, info301, versao302, info302, obs1, obs2, obs3);
        }
    }
}

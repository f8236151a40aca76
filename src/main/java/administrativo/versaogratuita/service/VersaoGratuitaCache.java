/*
 * Keeps the last free-version configuration in a JSON file, tagged with the idSistema and a
 * host:port/database string. carregar returns the stored configuration only when both tags match
 * the current values. Otherwise it returns null: no file, missing identity, an untagged file, a
 * mismatch or any exception. salvar overwrites the whole file with the current identity and only
 * logs its failures. Both methods read the identity through suppliers on each call, so they always
 * see the current context.
 */
package administrativo.versaogratuita.service;

import administrativo.AdministrativoContext;
import administrativo.versaogratuita.model.VersaoGratuitaConfig;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.DatabaseSettings;

import java.io.File;
import java.util.Objects;
import java.util.function.Supplier;

class VersaoGratuitaCache {
    /**
     * Fixed location used by the default constructor; tests pass another file through the second
     * constructor.
     */
    private static final File ARQUIVO_CACHE = new File("C:/SistemaErp/versao-gratuita.json");

    private final ObjectMapper mapper = new ObjectMapper();
    private final File arquivoCache;
    private final Supplier<String> idSistemaAtual;
    private final Supplier<String> bancoAtual;

    /**
     * The suppliers read AdministrativoContext and DatabaseSettings at call time, forming values
     * like servidor:5432/erp.
     */
    VersaoGratuitaCache() {
        this(ARQUIVO_CACHE,
                () -> AdministrativoContext.idSistema,
                () -> DatabaseSettings.getIpServidor()
                        + ":" + DatabaseSettings.getPorta()
                        + "/" + DatabaseSettings.getDataBase());
    }

    /**
     * Unknown properties are ignored so a cache file with extra fields still loads.
     */
    VersaoGratuitaCache(File arquivoCache, Supplier<String> idSistemaAtual, Supplier<String> bancoAtual) {
        this.arquivoCache = arquivoCache;
        this.idSistemaAtual = idSistemaAtual;
        this.bancoAtual = bancoAtual;
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    VersaoGratuitaConfig carregar() {
        try {
            // A missing file returns null without any log line, which is the normal first-run
            // case.
            if (!arquivoCache.isFile()) {
                return null;
            }
            IdentidadeCache atual = identidadeAtual();
            if (atual == null) {
                System.err.println("[VersaoGratuita] Cache ignorado: banco ou idSistema atual nao identificado.");
                return null;
            }
            JsonNode raiz = mapper.readTree(arquivoCache);
            // A tree check comes first, so a file lacking any of the three keys, or holding null
            // in one, is rejected before it is bound; the file is therefore read twice.
            if (!raiz.hasNonNull("idSistema") || !raiz.hasNonNull("banco") || !raiz.hasNonNull("configuracao")) {
                System.out.println("[VersaoGratuita] Cache antigo sem identificacao ignorado.");
                return null;
            }
            CachePersistido persistido = mapper.readValue(arquivoCache, CachePersistido.class);
            // Compares the trimmed current values exactly and case-sensitively with the stored
            // ones.
            if (!atual.corresponde(persistido)) {
                System.out.println("[VersaoGratuita] Cache de outro banco ou idSistema ignorado.");
                return null;
            }
            return persistido.getConfiguracao();
        } catch (Exception e) {
            System.err.println("[VersaoGratuita] Erro ao carregar cache: " + e.getMessage());
            return null;
        }
    }

    void salvar(VersaoGratuitaConfig config) {
        try {
            IdentidadeCache atual = identidadeAtual();
            if (atual == null) {
                System.err.println("[VersaoGratuita] Cache nao salvo: banco ou idSistema atual nao identificado.");
                return;
            }
            // Missing parent folders are created before writing, so the first save can run on a
            // fresh machine.
            File pasta = arquivoCache.getParentFile();
            if (pasta != null && !pasta.isDirectory()) {
                pasta.mkdirs();
            }
            CachePersistido persistido = new CachePersistido();
            // The identity saved here is the trimmed one, so a later carregar under the same
            // context matches it.
            persistido.setIdSistema(atual.idSistema());
            persistido.setBanco(atual.banco());
            persistido.setConfiguracao(config);
            mapper.writerWithDefaultPrettyPrinter().writeValue(arquivoCache, persistido);
        } catch (Exception e) {
            System.err.println("[VersaoGratuita] Erro ao salvar cache: " + e.getMessage());
        }
    }

    /**
     * Returns null when either value is null or blank after trimming; for example an idSistema of
     * "  " becomes empty and disables both load and save.
     */
    private IdentidadeCache identidadeAtual() {
        String idSistema = limpar(idSistemaAtual.get());
        String banco = limpar(bancoAtual.get());
        if (idSistema.isEmpty() || banco.isEmpty()) {
            return null;
        }
        return new IdentidadeCache(idSistema, banco);
    }

    private String limpar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Objects.equals lets stored null fields compare without an exception; they simply fail to
     * match.
     */
    private record IdentidadeCache(String idSistema, String banco) {
        boolean corresponde(CachePersistido persistido) {
            return persistido != null
                    && Objects.equals(idSistema, persistido.getIdSistema())
                    && Objects.equals(banco, persistido.getBanco());
        }
    }

    /**
     * The file holds idSistema, banco and configuracao; the class is static with public accessors
     * so Jackson can create and fill it.
     */
    static class CachePersistido {
        private String idSistema;
        private String banco;
        private VersaoGratuitaConfig configuracao;

        public String getIdSistema() { return idSistema; }
        public void setIdSistema(String idSistema) { this.idSistema = idSistema; }

        public String getBanco() { return banco; }
        public void setBanco(String banco) { this.banco = banco; }

        public VersaoGratuitaConfig getConfiguracao() { return configuracao; }
        public void setConfiguracao(VersaoGratuitaConfig configuracao) { this.configuracao = configuracao; }
    }
}

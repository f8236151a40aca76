/*
 * Reloads the saved signing certificate from database settings and publishes it to FiscalContext.
 * carregarSilenciosamente reads a Configuracao through the provider. It picks a loader by tipo: 1
 * for a PKCS12 file plus password, 8 for a certificate found by name in the Windows store. It
 * passes a non-null result to the updater, and each step runs through DiagnosticoInicializacao
 * under its own label. Missing rows, blank fields or an unknown tipo give false instead of an
 * error, and any exception is logged and also gives false.
 */
package fiscal.nfe.service;

import br.com.swconsultoria.certificado.CertificadoService;

import conexao.ConexaoBD;
import conexao.diagnostico.DiagnosticoInicializacao;

import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;
import fiscal.nfe.FiscalContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class CertificadoInicializacaoService {

    /**
     * These are the values of the versao column in row 180 that carregar switches on; any other
     * value loads nothing.
     */
    static final int TIPO_A1 = 1;
    static final int TIPO_WINDOWS = 8;

    private final ConfiguracaoProvider configuracaoProvider;
    private final CertificadoLoader certificadoLoader;
    private final Consumer<Certificado> certificadoUpdater;

    public CertificadoInicializacaoService() {
        this(
                CertificadoInicializacaoService::buscarConfiguracao,
                new CertificadoLoaderPadrao(),
                FiscalContext::atualizarCertificado
        );
    }

    CertificadoInicializacaoService(ConfiguracaoProvider configuracaoProvider,
                                    CertificadoLoader certificadoLoader,
                                    Consumer<Certificado> certificadoUpdater) {
        // All three collaborators are required, so a null fails here instead of later inside
        // carregarSilenciosamente.
        this.configuracaoProvider = Objects.requireNonNull(configuracaoProvider);
        this.certificadoLoader = Objects.requireNonNull(certificadoLoader);
        this.certificadoUpdater = Objects.requireNonNull(certificadoUpdater);
    }

    public boolean carregarSilenciosamente() {
        try {
            Configuracao configuracao = DiagnosticoInicializacao.medirSeAtivo(
                    "startup.certificado.configuracao",
                    configuracaoProvider::buscar
            );
            Certificado certificado = DiagnosticoInicializacao.medirSeAtivo(
                    "startup.certificado.arquivo_windows",
                    () -> carregar(configuracao)
            );
            // Null means there was nothing usable to load; the updater is skipped, so whatever
            // FiscalContext already holds stays in place.
            if (certificado == null) {
                return false;
            }
            DiagnosticoInicializacao.executarSeAtivo(
                    "startup.certificado.publicar",
                    () -> certificadoUpdater.accept(certificado)
            );
            return true;
        } catch (Exception e) {
            System.err.println("[Certificado][Startup] Nao foi possivel recarregar o certificado salvo: "
                    + mensagem(e));
            return false;
        }
    }

    private Certificado carregar(Configuracao configuracao) throws Exception {
        if (configuracao == null) {
            return null;
        }
        if (configuracao.tipo == TIPO_A1) {
            // A1 needs both a file path and a password; a value of only whitespace counts as
            // missing.
            if (vazio(configuracao.arquivo) || vazio(configuracao.senha)) {
                return null;
            }
            return certificadoLoader.carregarA1(configuracao.arquivo, configuracao.senha);
        }
        if (configuracao.tipo == TIPO_WINDOWS) {
            // Only the name is checked here; the password may be empty and is passed on unchanged.
            if (vazio(configuracao.certificadoWindows)) {
                return null;
            }
            return certificadoLoader.carregarWindows(
                    configuracao.certificadoWindows,
                    configuracao.senha
            );
        }
        return null;
    }

    private static Configuracao buscarConfiguracao() throws Exception {
        // Both reads share one connection, which the try-with-resources closes. Any missing row is
        // created with empty defaults, so this lookup also seeds inf_versao.
        try (Connection cx = new ConexaoBD().conexao_2) {
            // These defaults apply when row 180 is absent: tipo 1 and empty strings, so carregar
            // returns null because the A1 path needs a non-blank file and password.
            int tipo = TIPO_A1;
            String senha = "";
            String certificadoWindows = "";
            String arquivo = "";

            try (PreparedStatement ps = cx.prepareStatement(
                    "select versao, informacao, obs from inf_versao where id_versao = 180");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    tipo = rs.getInt("versao");
                    senha = texto(rs.getString("informacao"));
                    certificadoWindows = texto(rs.getString("obs"));
                } else {
                    // Seeds row 180 with versao 1 and an empty informacao; that insert leaves obs
                    // unset.
                    inserirConfiguracaoPadrao(cx, 180);
                }
            }

            // Row 182 is only made to exist; nothing here reads its contents.
            garantirRegistroAuxiliar(cx, 182);

            try (PreparedStatement ps = cx.prepareStatement(
                    "select informacao from inf_versao where id_versao = 181");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    arquivo = texto(rs.getString("informacao"));
                } else {
                    // When row 181 is missing it is created empty, so arquivo stays blank and an
                    // A1 configuration loads nothing.
                    garantirRegistroAuxiliar(cx, 181);
                }
            }

            return new Configuracao(tipo, senha, certificadoWindows, arquivo);
        }
    }

    private static void inserirConfiguracaoPadrao(Connection cx, int idVersao) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement(
                "insert into inf_versao (id_versao, versao, informacao) values (?, 1, '')")) {
            ps.setInt(1, idVersao);
            ps.execute();
        }
    }

    /**
     * Inserts an empty row for idVersao only when the select finds none, so repeated calls do not
     * duplicate it.
     */
    private static void garantirRegistroAuxiliar(Connection cx, int idVersao) throws Exception {
        try (PreparedStatement consulta = cx.prepareStatement(
                "select 1 from inf_versao where id_versao = ?")) {
            consulta.setInt(1, idVersao);
            try (ResultSet rs = consulta.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        }
        try (PreparedStatement insert = cx.prepareStatement(
                "insert into inf_versao (id_versao, informacao, obs) values (?, '', '')")) {
            insert.setInt(1, idVersao);
            insert.execute();
        }
    }

    private static boolean vazio(String valor) {
        return valor == null || valor.isBlank();
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Walks the cause chain and keeps the last non-blank message, which is the deepest cause that
     * has one. For example, a wrapper with "x" around an exception with "disk" gives "disk". If no
     * message exists anywhere, it returns the simple class name of the outermost exception.
     */
    private static String mensagem(Throwable erro) {
        String ultimaMensagem = null;
        Throwable atual = erro;
        while (atual != null) {
            if (atual.getMessage() != null && !atual.getMessage().isBlank()) {
                ultimaMensagem = atual.getMessage();
            }
            atual = atual.getCause();
        }
        return ultimaMensagem != null ? ultimaMensagem : erro.getClass().getSimpleName();
    }

    @FunctionalInterface
    interface ConfiguracaoProvider {
        Configuracao buscar() throws Exception;
    }

    /**
     * Immutable settings snapshot; the constructor turns null strings into empty ones, so carregar
     * needs no null checks beyond vazio.
     */
    static final class Configuracao {
        final int tipo;
        final String senha;
        final String certificadoWindows;
        final String arquivo;

        Configuracao(int tipo, String senha, String certificadoWindows, String arquivo) {
            this.tipo = tipo;
            this.senha = texto(senha);
            this.certificadoWindows = texto(certificadoWindows);
            this.arquivo = texto(arquivo);
        }
    }

    /**
     * The package-private constructor accepts any implementation in place of
     * CertificadoLoaderPadrao.
     */
    interface CertificadoLoader {
        Certificado carregarA1(String arquivo, String senha) throws Exception;

        Certificado carregarWindows(String nome, String senha) throws Exception;
    }

    private static final class CertificadoLoaderPadrao implements CertificadoLoader {

        @Override
        public Certificado carregarA1(String arquivo, String senha) throws Exception {
            // The PKCS12 file is read twice: once into this local KeyStore, whose first alias is
            // used, and once through CertificadoService.certificadoPfx, whose result is then
            // initialised with the NFeCacerts chain.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream certificadoA1 = new FileInputStream(arquivo)) {
                keyStore.load(certificadoA1, senha.toCharArray());
            }
            // Only the first alias is used; an empty keystore makes nextElement throw
            // NoSuchElementException, which carregarSilenciosamente turns into false.
            String alias = keyStore.aliases().nextElement();

            br.com.swconsultoria.certificado.Certificado certificadoSw =
                    CertificadoService.certificadoPfx(arquivo, senha);
            inicializarCertificadoSw(certificadoSw);

            Certificado certificado = new Certificado();
            certificado.setKs(keyStore);
            certificado.setAlias(alias);
            // The raw file bytes are stored alongside the keystore, alias and password.
            certificado.setArquivo(AssinaturaXML.getBytesFromFile(new File(arquivo)));
            certificado.setSenha(senha.toCharArray());
            return certificado;
        }

        @Override
        public Certificado carregarWindows(String nome, String senha) throws Exception {
            List<br.com.swconsultoria.certificado.Certificado> certificados =
                    CertificadoService.listaCertificadosWindows();
            // Exact, case-sensitive match on the name; the first match wins, and null is returned
            // when none matches.
            for (br.com.swconsultoria.certificado.Certificado certificadoSw : certificados) {
                if (!nome.equals(certificadoSw.getNome())) {
                    continue;
                }
                inicializarCertificadoSw(certificadoSw);
                Certificado certificado = new Certificado();
                certificado.setKs(CertificadoService.getKeyStore(certificadoSw));
                certificado.setAlias(certificadoSw.getNome());
                // texto guards against a null password, although the Configuracao constructor
                // already rules that out for calls from carregar.
                certificado.setSenha(texto(senha).toCharArray());
                return certificado;
            }
            return null;
        }

        private static void inicializarCertificadoSw(
                br.com.swconsultoria.certificado.Certificado certificado
        ) throws Exception {
            // The chain is read from the classpath on every call, and a missing resource throws,
            // so no certificate is returned without it.
            try (InputStream cacert = CertificadoInicializacaoService.class
                    .getResourceAsStream("/certificados/keystore/NFeCacerts")) {
                if (cacert == null) {
                    throw new IllegalStateException("Cadeia NFeCacerts nao encontrada.");
                }
                CertificadoService.inicializaCertificado(certificado, cacert);
            }
        }
    }
}

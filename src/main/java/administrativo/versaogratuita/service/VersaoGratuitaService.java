/*
 * Decides at startup whether the application runs in free mode, using a locally cached
 * configuration and one fetched remotely, and keeps the chosen one in static state so other code
 * can query it without an instance. carregarConfiguracao resets that state, loads the cache,
 * fetches the remote copy, picks one, then sets the system-active flag, overwrites company data
 * for free configurations and prepares the stored ad list. proximoArquivoPropaganda and
 * proximaPropagandaBanco rotate through ads using one shared index. Each startup step runs inside
 * a DiagnosticoInicializacao call under its own label.
 */
package administrativo.versaogratuita.service;

import administrativo.dadosempresa.dao.DadosDaEmpresaDao;
import administrativo.versaogratuita.dao.VersaoGratuitaPropagandaDao;
import administrativo.versaogratuita.endpoint.VersaoGratuitaEndpoint;
import administrativo.versaogratuita.model.ArquivoPropagandaDownload;
import administrativo.versaogratuita.model.DadosEmpresaGratuita;
import administrativo.versaogratuita.model.PropagandaArquivoBanco;
import administrativo.versaogratuita.model.PropagandaGratuita;
import administrativo.versaogratuita.model.VersaoGratuitaConfig;

import conexao.diagnostico.DiagnosticoInicializacao;

import core.administrativo.model.DadosDaEmpresaObjeto;
import core.permissao.Modulos;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VersaoGratuitaService {

    /**
     * Null until a load picks a configuration, and null again after a load where neither cache nor
     * remote produced one; every static getter handles that null.
     */
    private static volatile VersaoGratuitaConfig configuracaoAtual;
    /**
     * Replaced as a whole rather than modified, and reset to an empty list instead of null.
     */
    private static volatile List<PropagandaArquivoBanco> propagandasBanco = Collections.emptyList();
    /**
     * Shared by both next-ad methods, so calls to either advance the same counter; reset on each
     * load and whenever the stored ad list is rebuilt.
     */
    private static int indicePropaganda = 0;

    private final VersaoGratuitaEndpoint endpoint;
    private final VersaoGratuitaCache cache;
    private final DadosDaEmpresaDao dadosEmpresaDao;
    private final VersaoGratuitaPropagandaDao propagandaDao;

    public VersaoGratuitaService() {
        this(new VersaoGratuitaEndpoint(), new VersaoGratuitaCache(), new DadosDaEmpresaDao(), new VersaoGratuitaPropagandaDao());
    }

    /**
     * Takes its collaborators directly; the public constructor builds default instances of each.
     */
    VersaoGratuitaService(VersaoGratuitaEndpoint endpoint,
                          VersaoGratuitaCache cache,
                          DadosDaEmpresaDao dadosEmpresaDao,
                          VersaoGratuitaPropagandaDao propagandaDao) {
        this.endpoint = endpoint;
        this.cache = cache;
        this.dadosEmpresaDao = dadosEmpresaDao;
        this.propagandaDao = propagandaDao;
    }

    public VersaoGratuitaConfig carregarConfiguracao() {
        // Clearing first means a load that finds nothing returns null instead of leaving the
        // previous configuration active.
        limparConfiguracaoAnterior();
        VersaoGratuitaConfig cacheLocal = DiagnosticoInicializacao.medirSeAtivo(
                "startup.versao_gratuita.cache",
                cache::carregar
        );
        // buscarRemoto turns any failure into null, which makes selection fall back to the cache.
        VersaoGratuitaConfig remoto = DiagnosticoInicializacao.medirSeAtivo(
                "startup.versao_gratuita.remoto",
                this::buscarRemoto
        );
        VersaoGratuitaConfig escolhida = DiagnosticoInicializacao.medirSeAtivo(
                "startup.versao_gratuita.escolher_configuracao",
                () -> escolherConfiguracao(cacheLocal, remoto)
        );
        // Mode, company data and ads are only touched when some configuration was chosen;
        // otherwise the flag set by earlier code stays as it was.
        if (escolhida != null) {
            configuracaoAtual = escolhida;
            aplicarModoSistema(escolhida);
            DiagnosticoInicializacao.executarSeAtivo(
                    "startup.versao_gratuita.atualizar_empresa",
                    () -> aplicarDadosEmpresaSeNecessario(escolhida)
            );
            DiagnosticoInicializacao.executarSeAtivo(
                    "startup.versao_gratuita.propagandas_banco",
                    () -> carregarPropagandasBanco(escolhida)
            );
        }
        return configuracaoAtual;
    }

    private void limparConfiguracaoAnterior() {
        configuracaoAtual = null;
        propagandasBanco = Collections.emptyList();
        indicePropaganda = 0;
    }

    public static VersaoGratuitaConfig getConfiguracaoAtual() {
        return configuracaoAtual;
    }

    public static boolean isGratis() {
        return configuracaoAtual != null && configuracaoAtual.isGratis();
    }

    /**
     * With nothing loaded the caller's local flag is returned unchanged; otherwise the decision
     * goes to the configuration.
     */
    public static boolean isPeriodoTeste(boolean testeLocal) {
        if (configuracaoAtual == null) {
            return testeLocal;
        }
        return configuracaoAtual.periodoTeste(testeLocal);
    }

    /**
     * Sets the active flag to the opposite of the free flag and does nothing when no configuration
     * is loaded.
     */
    public static void reaplicarModoSistemaAtual() {
        if (configuracaoAtual != null) {
            Modulos.setSISTEMAATIVO(!configuracaoAtual.isGratis());
        }
    }

    /**
     * Falls back to 15 minutes when there is no configuration, no ad block, or a time of zero or
     * less; a time of 5 returns 5, a time of 0 returns 15.
     */
    public static int getIntervaloPropagandaMinutos() {
        PropagandaGratuita propaganda = configuracaoAtual == null ? null : configuracaoAtual.getPropaganda();
        return propaganda != null && propaganda.getTempo() > 0 ? propaganda.getTempo() : 15;
    }

    public static List<String> getArquivosPropaganda() {
        PropagandaGratuita propaganda = configuracaoAtual == null ? null : configuracaoAtual.getPropaganda();
        return propaganda != null && propaganda.getArquivo() != null ? propaganda.getArquivo() : Collections.emptyList();
    }

    /**
     * The modulo keeps the index in range even after the list changes size: with three files and
     * an index of 7 it returns the file at position 1 and leaves the index at 8.
     */
    public static synchronized String proximoArquivoPropaganda() {
        List<String> arquivos = getArquivosPropaganda();
        if (arquivos.isEmpty()) {
            return null;
        }
        String arquivo = arquivos.get(indicePropaganda % arquivos.size());
        indicePropaganda++;
        return arquivo;
    }

    public static synchronized PropagandaArquivoBanco proximaPropagandaBanco() {
        // Reads the volatile list once into a local so the size check and the lookup use the same
        // list even if a load replaces it meanwhile.
        List<PropagandaArquivoBanco> propagandas = propagandasBanco;
        if (propagandas == null || propagandas.isEmpty()) {
            return null;
        }
        PropagandaArquivoBanco propaganda = propagandas.get(indicePropaganda % propagandas.size());
        indicePropaganda++;
        return propaganda;
    }

    private VersaoGratuitaConfig buscarRemoto() {
        try {
            VersaoGratuitaConfig remoto = endpoint.buscarConfiguracao();
            // Logs version 0 and an empty URL list when the endpoint returned null.
            System.out.println("[VersaoGratuita] Configuracao remota recebida. gratis="
                    + (remoto != null && remoto.isGratis())
                    + ", versao=" + (remoto != null ? remoto.getVersao() : 0)
                    + ", propagandas=" + urlsPropaganda(remoto));
            return remoto;
        } catch (Exception e) {
            System.err.println("[VersaoGratuita] Erro ao buscar configuracao remota: " + e.getMessage());
            return null;
        }
    }

    /**
     * A remote configuration that is not free always wins and is cached. A free remote one
     * replaces the cache only when the cache is missing or not free, the status differs, the
     * remote version is higher, or its URL list differs. Otherwise the cache is kept: a cache at
     * version 3 beats a remote at version 2 with the same status and URLs, while a remote at
     * version 4 is saved and used.
     */
    private VersaoGratuitaConfig escolherConfiguracao(VersaoGratuitaConfig cacheLocal, VersaoGratuitaConfig remoto) {
        if (remoto == null) {
            return cacheLocal;
        }
        if (!remoto.isGratis()) {
            cache.salvar(remoto);
            return remoto;
        }
        if (cacheLocal == null
                || cacheLocal.isGratis() != remoto.isGratis()
                || !Objects.equals(cacheLocal.getStatusSistema(), remoto.getStatusSistema())
                || remoto.getVersao() > cacheLocal.getVersao()
                || propagandaMudou(cacheLocal, remoto)) {
            cache.salvar(remoto);
            return remoto;
        }
        return cacheLocal;
    }

    private void aplicarModoSistema(VersaoGratuitaConfig config) {
        Modulos.setSISTEMAATIVO(!config.isGratis());
    }

    /**
     * Only free configurations carrying company data change the stored record, which is loaded,
     * merged field by field and written back.
     */
    private void aplicarDadosEmpresaSeNecessario(VersaoGratuitaConfig config) {
        if (!config.isGratis() || config.getDadosEmpresa() == null) {
            return;
        }
        DadosDaEmpresaObjeto dados = dadosEmpresaDao.carregarDadosEmpresa();
        aplicarDadosEmpresa(dados, config.getDadosEmpresa());
        dadosEmpresaDao.atualizarDadosDaEmpresa(dados);
    }

    /**
     * Remote municipio goes into cidade and remote tel into tel1; every other field maps to the
     * field of the same meaning.
     */
    private void aplicarDadosEmpresa(DadosDaEmpresaObjeto dados, DadosEmpresaGratuita origem) {
        dados.setRazaoSocial(textoOuAtual(origem, origem.getRsocial(), dados.getRazaoSocial()));
        dados.setFantasia(textoOuAtual(origem, origem.getFantasia(), dados.getFantasia()));
        dados.setCnpj(textoOuAtual(origem, origem.getCnpj(), dados.getCnpj()));
        dados.setIe(textoOuAtual(origem, origem.getIe(), dados.getIe()));
        dados.setCep(textoOuAtual(origem, origem.getCep(), dados.getCep()));
        dados.setTel2(textoOuAtual(origem, origem.getTel2(), dados.getTel2()));
        dados.setEndereco(textoOuAtual(origem, origem.getEndereco(), dados.getEndereco()));
        dados.setBairro(textoOuAtual(origem, origem.getBairro(), dados.getBairro()));
        dados.setUf(textoOuAtual(origem, origem.getUf(), dados.getUf()));
        dados.setCidade(textoOuAtual(origem, origem.getMunicipio(), dados.getCidade()));
        dados.setEmail(textoOuAtual(origem, origem.getEmail(), dados.getEmail()));
        dados.setTel1(textoOuAtual(origem, origem.getTel(), dados.getTel1()));
        dados.setNumero(textoOuAtual(origem, origem.getNumero(), dados.getNumero()));
        dados.setComplemento(textoOuAtual(origem, origem.getComplemento(), dados.getComplemento()));
    }

    /**
     * For CRM-managed data the remote value always wins, with null stored as an empty string, so
     * fields can be cleared. Otherwise null or blank keeps the current value: a remote "  " over
     * "X" gives "  " when CRM-managed and "X" when not.
     */
    private String textoOuAtual(DadosEmpresaGratuita origem, String novoValor, String atual) {
        if (origem.isGerenciadoCrm()) {
            return novoValor == null ? "" : novoValor;
        }
        return novoValor == null || novoValor.isBlank() ? atual : novoValor;
    }

    /**
     * Not-free configurations drop all ads. Free ones reuse the rows saved for the same version
     * unless there are none or their URLs no longer match the endpoint's.
     */
    private void carregarPropagandasBanco(VersaoGratuitaConfig config) {
        if (!config.isGratis()) {
            propagandasBanco = Collections.emptyList();
            return;
        }

        List<String> urls = urlsPropaganda(config);
        List<PropagandaArquivoBanco> salvas = propagandaDao.listarPorVersao(config.getVersao());
        System.out.println("[VersaoGratuita] Propagandas banco versao=" + config.getVersao()
                + " urlsEndpoint=" + urls.size()
                + " salvasBanco=" + salvas.size());
        // A partial download saves fewer rows than there are URLs, so the counts differ and the
        // next load downloads again.
        if (salvas.isEmpty() || propagandaBancoMudou(salvas, urls)) {
            System.out.println("[VersaoGratuita] Propagandas serao baixadas/atualizadas do endpoint.");
            salvas = baixarESalvarPropagandas(config);
        }
        System.out.println("[VersaoGratuita] Propagandas prontas para exibicao=" + salvas.size());
        // Shuffles a copy, so the list returned by the DAO is left untouched and each load shows
        // ads in a new random order starting from the first.
        List<PropagandaArquivoBanco> ordemExibicao = new ArrayList<>(salvas);
        Collections.shuffle(ordemExibicao);
        propagandasBanco = ordemExibicao;
        indicePropaganda = 0;
    }

    /**
     * The order number only advances on a successful download, so stored orders stay contiguous:
     * with URLs a, b, c and b failing, a gets 0 and c gets 1.
     */
    private List<PropagandaArquivoBanco> baixarESalvarPropagandas(VersaoGratuitaConfig config) {
        List<String> urls = urlsPropaganda(config);
        if (urls.isEmpty()) {
            return Collections.emptyList();
        }
        System.out.println("[VersaoGratuita] URLs de propaganda recebidas=" + urls);
        List<PropagandaArquivoBanco> arquivos = new ArrayList<>();
        int ordem = 0;
        for (String url : urls) {
            PropagandaArquivoBanco arquivo = baixarPropaganda(config.getVersao(), ordem, url);
            if (arquivo != null) {
                arquivos.add(arquivo);
                ordem++;
            }
        }
        System.out.println("[VersaoGratuita] Propagandas baixadas com sucesso="
                + arquivos.size() + " de " + urls.size());
        if (!arquivos.isEmpty()) {
            // Saves only when at least one download succeeded; the re-read that follows then
            // returns whatever is already stored for this version.
            propagandaDao.salvarVersao(config.getVersao(), arquivos);
        }
        return propagandaDao.listarPorVersao(config.getVersao());
    }

    /**
     * A null or blank URL, empty content, or any exception gives null, and the caller skips that
     * entry. The trimmed URL is what gets stored.
     */
    private PropagandaArquivoBanco baixarPropaganda(int versao, int ordem, String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            String urlLimpa = url.trim();
            ArquivoPropagandaDownload download = endpoint.baixarArquivoPropaganda(urlLimpa);
            int tamanho = download.getConteudo() == null ? 0 : download.getConteudo().length;
            System.out.println("[VersaoGratuita] Download propaganda OK ordem=" + ordem
                    + " url=" + urlLimpa
                    + " contentType=" + download.getContentType()
                    + " bytes=" + tamanho);
            if (download.getConteudo() == null || download.getConteudo().length == 0) {
                System.err.println("[VersaoGratuita] Propaganda ignorada por conteudo vazio: " + urlLimpa);
                return null;
            }
            PropagandaArquivoBanco propaganda = new PropagandaArquivoBanco();
            propaganda.setVersao(versao);
            propaganda.setOrdem(ordem);
            propaganda.setUrl(urlLimpa);
            propaganda.setNomeArquivo(nomeArquivo(urlLimpa));
            propaganda.setContentType(download.getContentType());
            propaganda.setTipoMidia(tipoMidia(urlLimpa, download.getContentType()));
            propaganda.setConteudo(download.getConteudo());
            return propaganda;
        } catch (Exception e) {
            System.err.println("[VersaoGratuita] Erro ao baixar propaganda " + url + ": " + e.getMessage());
            return null;
        }
    }

    private List<String> urlsPropaganda(VersaoGratuitaConfig config) {
        PropagandaGratuita propaganda = config == null ? null : config.getPropaganda();
        return propaganda != null && propaganda.getArquivo() != null ? propaganda.getArquivo() : Collections.emptyList();
    }

    /**
     * Compares by position, so the same URLs in a new order count as a change.
     */
    private boolean propagandaMudou(VersaoGratuitaConfig cacheLocal, VersaoGratuitaConfig remoto) {
        List<String> atuais = urlsPropaganda(cacheLocal);
        List<String> novas = urlsPropaganda(remoto);
        return !mesmasUrls(atuais, novas);
    }

    private boolean propagandaBancoMudou(List<PropagandaArquivoBanco> salvas, List<String> urls) {
        if (salvas.size() != urls.size()) {
            return true;
        }
        for (int i = 0; i < salvas.size(); i++) {
            if (!textoIgual(salvas.get(i).getUrl(), urls.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean mesmasUrls(List<String> atuais, List<String> novas) {
        if (atuais.size() != novas.size()) {
            return false;
        }
        for (int i = 0; i < atuais.size(); i++) {
            if (!textoIgual(atuais.get(i), novas.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims both sides and treats null as empty, so null, "" and "  " are all equal.
     */
    private boolean textoIgual(String valor1, String valor2) {
        String texto1 = valor1 == null ? "" : valor1.trim();
        String texto2 = valor2 == null ? "" : valor2.trim();
        return texto1.equals(texto2);
    }

    /**
     * A video content type decides first, with the file extension as a fallback: "image/png" for a
     * URL ending in ".mp4" still gives VIDEO.
     */
    private String tipoMidia(String url, String contentType) {
        String tipo = contentType == null ? "" : contentType.toLowerCase();
        if (tipo.startsWith("video/") || isVideo(url)) {
            return "VIDEO";
        }
        return "IMAGEM";
    }

    /**
     * Checks the end of the whole lowercase string, so a URL with a query after the extension is
     * not matched.
     */
    private boolean isVideo(String arquivo) {
        String valor = arquivo == null ? "" : arquivo.toLowerCase();
        return valor.endsWith(".mp4") || valor.endsWith(".m4v") || valor.endsWith(".mov");
    }

    /**
     * Takes the last path segment: a path of "/midia/banner.png" gives "banner.png". A path ending
     * in a slash, an invalid URI, or one without a path falls back to "propaganda".
     */
    private String nomeArquivo(String url) {
        try {
            String caminho = URI.create(url).getPath();
            int posicao = caminho.lastIndexOf('/');
            String nome = posicao >= 0 ? caminho.substring(posicao + 1) : caminho;
            return nome.isBlank() ? "propaganda" : nome;
        } catch (Exception e) {
            return "propaganda";
        }
    }
}

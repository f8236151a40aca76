/*
 * Reconciles a store's local product catalog with the network catalog. Each network product is
 * classified as a conflict, a match, a possible duplicate or network-only, using the barcode first
 * and then word similarity of names. The first loop adds every local product it links to
 * locaisRelacionados. A second loop then reports the unlinked local products as store-only, so
 * that loop must run after the first. The items are sorted by severity and then by barcode, and a
 * count per situation is returned with them.
 */
package welvivio.ultimate.status.service;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import welvivio.ultimate.status.model.ProdutoCatalogo;
import welvivio.ultimate.status.model.ProdutoConciliacaoItem;
import welvivio.ultimate.status.model.ProdutoConciliacaoResultado;

public class ProdutoConciliacaoService {

    /**
     * A network product with no local barcode match is reported as a possible duplicate only when
     * the best name similarity reaches this value. For example, names with 4 shared words out of 5
     * distinct words in total give 4/5 = 0.80, which qualifies.
     */
    private static final double LIMITE_DUPLICIDADE = 0.80d;
    /**
     * A single barcode match whose names score below this is a conflict. For example, 1 shared
     * word out of 3 distinct words in total gives 0.33, which is a conflict.
     */
    private static final double LIMITE_CONFLITO = 0.35d;

    public ProdutoConciliacaoResultado analisar(
            List<ProdutoCatalogo> produtosLocais,
            List<ProdutoCatalogo> produtosRede) {

        List<ProdutoCatalogo> locais = listaValida(produtosLocais);
        List<ProdutoCatalogo> rede = listaValida(produtosRede);

        Map<String, List<ProdutoCatalogo>> locaisPorCodigo = agruparPorCodigo(locais);

        Set<ProdutoCatalogo> locaisRelacionados = new HashSet<>();
        List<ProdutoConciliacaoItem> itens = new ArrayList<>();

        for (ProdutoCatalogo produtoRede : rede) {
            String codigo = codigo(produtoRede.codigoBarra());

            // A network product with a blank barcode is skipped completely and appears in no item
            // or count.
            if (codigo.isBlank()) {
                continue;
            }

            List<ProdutoCatalogo> encontrados = locaisPorCodigo.getOrDefault(codigo, List.of());

            // When several local products share the barcode, all of them are marked as related so
            // none is later reported as store-only. Their distinct non-blank names are joined with
            // " / ".
            if (encontrados.size() > 1) {
                locaisRelacionados.addAll(encontrados);

                itens.add(item(
                        ProdutoConciliacaoItem.Situacao.CONFLITO,
                        codigo,
                        encontrados.stream()
                                .map(ProdutoCatalogo::nomeExibicao)
                                .filter(nome -> !nome.isBlank())
                                .distinct()
                                .reduce((a, b) -> a + " / " + b)
                                .orElse("-"),
                        produtoRede,
                        "O código está repetido em " + encontrados.size() + " produtos locais"
                ));

                continue;
            }

            if (encontrados.size() == 1) {
                ProdutoCatalogo local = encontrados.getFirst();
                locaisRelacionados.add(local);

                double semelhanca = semelhanca(local, produtoRede);

                ProdutoConciliacaoItem.Situacao situacao =
                        semelhanca < LIMITE_CONFLITO
                        ? ProdutoConciliacaoItem.Situacao.CONFLITO
                        : ProdutoConciliacaoItem.Situacao.CORRESPONDENTE;

                String detalhes = situacao == ProdutoConciliacaoItem.Situacao.CONFLITO
                        ? "Mesmo código de barras com descrições muito diferentes"
                        : diferencas(local, produtoRede);

                itens.add(item(
                        situacao,
                        codigo,
                        local.nomeExibicao(),
                        produtoRede,
                        detalhes
                ));

                continue;
            }

            // This path runs only when no local product has this barcode. locaisRelacionados grows
            // during the loop, so network products earlier in the list claim local products first,
            // and the order of the network list affects the result.
            ProdutoCatalogo candidato = melhorCandidato(
                    produtoRede,
                    locais,
                    locaisRelacionados);

            if (candidato != null && semelhanca(candidato, produtoRede) >= LIMITE_DUPLICIDADE) {
                locaisRelacionados.add(candidato);

                itens.add(item(
                        ProdutoConciliacaoItem.Situacao.POSSIVEL_DUPLICIDADE,
                        codigo,
                        candidato.nomeExibicao(),
                        produtoRede,
                        "Nomes semelhantes, mas códigos de barras diferentes"
                ));

                continue;
            }

            // No local product was linked, either by barcode or by name.
            itens.add(item(
                    ProdutoConciliacaoItem.Situacao.SOMENTE_NA_REDE,
                    codigo,
                    "-",
                    produtoRede,
                    "Será criado quando a sincronização for aplicada nesta loja"
            ));
        }

        for (ProdutoCatalogo local : locais) {
            if (locaisRelacionados.contains(local)) {
                continue;
            }

            // Store-only rows have no network product, so the network name is "-" and the origin
            // column reads "Esta loja".
            itens.add(new ProdutoConciliacaoItem(
                    ProdutoConciliacaoItem.Situacao.SOMENTE_NESTA_LOJA,
                    codigoExibicao(local.codigoBarra()),
                    nome(local),
                    "-",
                    "Esta loja",
                    "Não foi encontrado no catálogo da loja principal"
            ));
        }

        // The sort puts CONFLITO first and CORRESPONDENTE last. Within the same situation, items
        // are ordered by barcode ignoring case, and "Sem código" is ordered alphabetically among
        // the real codes.
        itens.sort(Comparator
                .comparingInt((ProdutoConciliacaoItem item) ->
                        prioridade(item.getSituacaoCodigo()))
                .thenComparing(
                        ProdutoConciliacaoItem::getCodigoBarra,
                        String.CASE_INSENSITIVE_ORDER
                ));

        return resultado(itens);
    }

    private Map<String, List<ProdutoCatalogo>> agruparPorCodigo(
            List<ProdutoCatalogo> produtos) {

        Map<String, List<ProdutoCatalogo>> resultado = new LinkedHashMap<>();

        for (ProdutoCatalogo produto : produtos) {
            String codigo = codigo(produto.codigoBarra());

            if (!codigo.isBlank()) {
                resultado.computeIfAbsent(codigo, chave -> new ArrayList<>())
                        .add(produto);
            }
        }

        return resultado;
    }

    private ProdutoCatalogo melhorCandidato(
            ProdutoCatalogo produtoRede,
            List<ProdutoCatalogo> locais,
            Set<ProdutoCatalogo> relacionados) {

        ProdutoCatalogo melhor = null;
        double maior = 0.0d;

        for (ProdutoCatalogo local : locais) {
            // Local products already linked are excluded, so one local product is never the
            // duplicate candidate for two network products.
            if (relacionados.contains(local)
                    || codigo(local.codigoBarra()).equals(codigo(produtoRede.codigoBarra()))) {
                continue;
            }

            double atual = semelhanca(local, produtoRede);

            // The strict > keeps the first local product on a tie. A score of 0 never beats the
            // starting value, so null is returned when no name shares a word.
            if (atual > maior) {
                maior = atual;
                melhor = local;
            }
        }

        return melhor;
    }

    // Índice de Jaccard entre as palavras dos nomes
    private double semelhanca(
            ProdutoCatalogo primeiro,
            ProdutoCatalogo segundo) {

        Set<String> a = palavras(nome(primeiro));
        Set<String> b = palavras(nome(segundo));

        // nome turns a blank name into "-", and palavras reduces "-" to an empty set. Products
        // without a name therefore score 0 against everything.
        if (a.isEmpty() || b.isEmpty()) {
            return 0.0d;
        }

        Set<String> intersecao = new HashSet<>(a);
        intersecao.retainAll(b);

        Set<String> uniao = new HashSet<>(a);
        uniao.addAll(b);

        return (double) intersecao.size() / uniao.size();
    }

    private Set<String> palavras(String valor) {
        // NFD decomposition followed by removal of \p{M} strips accents, so "Pão" becomes "PAO".
        // Each run of characters other than A-Z and 0-9 becomes one space before the text is split
        // into words.
        String normalizado = Normalizer
                .normalize(valor == null ? "" : valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]+", " ")
                .trim();

        if (normalizado.isBlank()) {
            return Set.of();
        }

        Set<String> palavras = new LinkedHashSet<>();

        for (String palavra : normalizado.split("\\s+")) {
            if (!palavra.isBlank()) {
                palavras.add(palavra);
            }
        }

        return palavras;
    }

    private String diferencas(
            ProdutoCatalogo local,
            ProdutoCatalogo rede) {

        List<String> campos = new ArrayList<>();

        // The description goes through nome, so a blank name becomes "-" and counts as different
        // from any real name. The other fields are skipped when either side is blank.
        adicionarDiferenca(campos, "descrição", nome(local), nome(rede));
        adicionarDiferenca(campos, "NCM", local.ncm(), rede.ncm());
        adicionarDiferenca(campos, "unidade", local.unidade(), rede.unidade());
        adicionarDiferenca(campos, "fabricante", local.fabricante(), rede.fabricante());

        // A price difference is reported only when both prices are present.
        if (local.preco() != null
                && rede.preco() != null
                && local.preco().compareTo(rede.preco()) != 0) {

            campos.add("preço");
        }

        return campos.isEmpty()
                ? "Cadastro correspondente"
                : "Campos diferentes: " + String.join(", ", campos);
    }

    private void adicionarDiferenca(
            List<String> campos,
            String campo,
            String a,
            String b) {

        String primeiro = textoComparacao(a);
        String segundo = textoComparacao(b);

        // A value missing on either side is not treated as a difference.
        if (!primeiro.isBlank()
                && !segundo.isBlank()
                && !primeiro.equals(segundo)) {

            campos.add(campo);
        }
    }

    private ProdutoConciliacaoItem item(
            ProdutoConciliacaoItem.Situacao situacao,
            String codigo,
            String produtoLocal,
            ProdutoCatalogo produtoRede,
            String detalhes) {

        return new ProdutoConciliacaoItem(
                situacao,
                codigoExibicao(codigo),
                textoOuTraco(produtoLocal),
                nome(produtoRede),
                textoOuTraco(produtoRede.idSistemaOrigem()),
                detalhes
        );
    }

    private ProdutoConciliacaoResultado resultado(
            List<ProdutoConciliacaoItem> itens) {

        Map<ProdutoConciliacaoItem.Situacao, Long> contagem =
                new HashMap<>();

        for (ProdutoConciliacaoItem item : itens) {
            // Situations that never occur are absent from the map and are reported as 0 by
            // getOrDefault below.
            contagem.merge(item.getSituacaoCodigo(), 1L, Long::sum);
        }

        return new ProdutoConciliacaoResultado(
                List.copyOf(itens),
                contagem.getOrDefault(
                        ProdutoConciliacaoItem.Situacao.CORRESPONDENTE,
                        0L),
                contagem.getOrDefault(
                        ProdutoConciliacaoItem.Situacao.SOMENTE_NA_REDE,
                        0L),
                contagem.getOrDefault(
                        ProdutoConciliacaoItem.Situacao.SOMENTE_NESTA_LOJA,
                        0L),
                contagem.getOrDefault(
                        ProdutoConciliacaoItem.Situacao.POSSIVEL_DUPLICIDADE,
                        0L),
                contagem.getOrDefault(
                        ProdutoConciliacaoItem.Situacao.CONFLITO,
                        0L)
        );
    }

    private int prioridade(ProdutoConciliacaoItem.Situacao situacao) {
        // The switch lists every situation and returns the sort rank used in analisar.
        return switch (situacao) {
            case CONFLITO -> 0;
            case POSSIVEL_DUPLICIDADE -> 1;
            case SOMENTE_NESTA_LOJA -> 2;
            case SOMENTE_NA_REDE -> 3;
            case CORRESPONDENTE -> 4;
        };
    }

    private List<ProdutoCatalogo> listaValida(List<ProdutoCatalogo> produtos) {
        // A null list becomes empty and null entries are dropped, so later steps need no null
        // checks on products.
        return produtos == null
                ? List.of()
                : produtos.stream()
                .filter(produto -> produto != null)
                .toList();
    }

    private String nome(ProdutoCatalogo produto) {
        return produto == null ? "-" : textoOuTraco(produto.nomeExibicao());
    }

    private String codigo(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private String codigoExibicao(String valor) {
        String codigo = codigo(valor);
        return codigo.isBlank() ? "Sem código" : codigo;
    }

    private String textoComparacao(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
    }

    private String textoOuTraco(String valor) {
        return valor == null || valor.isBlank() ? "-" : valor.trim();
    }
}

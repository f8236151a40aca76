/*
 * Exposes a query catalog to an assistant as a set of tools and runs the assistant's tool calls
 * against it. The constructor takes a snapshot of the session context and identity, then keeps the
 * descriptors that context permits. ferramentas turns each kept descriptor into a JSON Schema
 * built from its parameter record. executar validates the arguments, runs the query through
 * ExecutorConsultas and returns a sanitized, size-limited JSON answer. ferramentas and executar
 * call verificarContexto first, so once the context, employee id or identity base differs from the
 * snapshot, the instance refuses further work.
 */
package assistente.consulta;

import assistente.contrato.Assistente;
import assistente.contrato.JsonAssistente;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import consultas.catalogo.CatalogoConsultas;
import consultas.contrato.Consulta;
import consultas.contrato.ParametroOpcional;
import consultas.contrato.ResultadoConsulta;
import consultas.execucao.ExecutorConsultas;
import consultas.seguranca.ContextoConsulta;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

public final class PonteCatalogo implements Assistente.Consultas {
    /**
     * Scalar coercion is off, so a JSON string such as "5" will not bind to an integer component.
     * treeToValue then fails, and executar reports PARAMETROS_INVALIDOS instead of running the
     * query.
     */
    private final ObjectMapper json = JsonAssistente.criar()
            .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS);
    /**
     * Maps tool name to descriptor. Insertion order follows the sorted catalog ids, so the same
     * catalog and context always yield the same consulta_N names.
     */
    private final Map<String, Consulta.Descritor<?, ?>> permitidas = new LinkedHashMap<>();
    private final ExecutorConsultas executor;
    private final Supplier<ContextoConsulta> contexto;
    private final ContextoConsulta inicial;
    private final Supplier<String> identidadeBase;
    private final String baseInicial;
    /**
     * Counter behind result references q1, q2, and so on. executar increments it on both the
     * success path and the parameter-error path.
     */
    private int sequencia;

    public PonteCatalogo(
            CatalogoConsultas catalogo,
            Supplier<ContextoConsulta> contexto,
            Supplier<String> identidadeBase) {
        this.contexto = contexto;
        // Snapshot of the context at creation. It decides which queries become tools and is
        // compared on every later check; a null context fails here.
        this.inicial = java.util.Objects.requireNonNull(contexto.get());
        this.identidadeBase = identidadeBase;
        this.baseInicial = identidadeBase.get();
        this.executor = new ExecutorConsultas(catalogo, contexto);
        // Sorting by id before numbering makes the generated tool names independent of the
        // catalog's own order.
        catalogo.descritores().stream()
                .sorted(Comparator.comparing(d -> d.chave().id()))
                .forEach(descritor -> {
                    if (inicial.permite(descritor.permissoes())
                            && elegivel(descritor.chave().id())) {
                        // The index is the current map size, so it counts only accepted
                        // descriptors. For example, if the second sorted descriptor is rejected,
                        // the third one becomes consulta_1.
                        permitidas.put("consulta_" + permitidas.size(), descritor);
                    }
                });
    }

    /**
     * Splits the id on dots and rejects it when any lowercased segment is exactly xml or starts
     * with telefone. For example, "vendas.XML" and "cliente.telefones" are rejected, while
     * "xmlvendas.total" passes.
     */
    public static boolean elegivel(String id) {
        return Arrays.stream(id.toLowerCase(Locale.ROOT).split("\\."))
                .noneMatch(parte -> parte.equals("xml") || parte.startsWith("telefone"));
    }

    @Override
    public void verificarContexto() {
        // Interruption is checked first, so a cancelled thread gets CancellationException even if
        // the session has also changed.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        // The current context must equal the snapshot and still carry an employee id. The identity
        // base must also equal the value read at construction, where null matches null.
        if (!inicial.equals(contexto.get())
                || inicial.idFuncionario() == null
                || !java.util.Objects.equals(baseInicial, identidadeBase.get())) {
            throw new IllegalStateException("A sessão ou as permissões mudaram. Abra uma nova conversa.");
        }
    }

    @Override
    public List<Assistente.Ferramenta> ferramentas() {
        verificarContexto();
        return permitidas.entrySet().stream().map(entrada -> {
            Consulta.Descritor<?, ?> descritor = entrada.getValue();
            ObjectNode parametros = esquema(descritor.chave().parametros());
            // The schema has properties only when the parameter type is a record, the case esquema
            // describes as an object.
            ObjectNode propriedades = (ObjectNode) parametros.path("properties");
            for (Consulta.Parametro parametro : descritor.parametros()) {
                JsonNode propriedade = propriedades.get(parametro.nome());
                if (propriedade instanceof ObjectNode objeto) {
                    objeto.put("description", parametro.descricao());
                    // Only reference-typed components can hold null, so primitives stay
                    // non-nullable even when the parameter is optional. Properties already wrapped
                    // in anyOf by esquema are left as they are.
                    boolean referencia = java.util.Arrays.stream(descritor.chave().parametros().getRecordComponents())
                            .anyMatch(c -> c.getName().equals(parametro.nome())
                                    && !c.getType().isPrimitive());
                    if (!parametro.obrigatorio() && referencia && !objeto.has("anyOf")) {
                        propriedades.set(parametro.nome(), opcional(objeto));
                    }
                }
            }
            // The tool name is the opaque map key, not the query id, and executar looks the
            // descriptor up by that key.
            return new Assistente.Ferramenta(
                    entrada.getKey(),
                    descritor.chave().id(),
                    descritor.descricao() + ". Retorno: " + descritor.descricaoRetorno(),
                    parametros);
        }).toList();
    }

    @Override
    public Assistente.Resultado executar(String nome, JsonNode args) throws Exception {
        verificarContexto();
        Consulta.Descritor<?, ?> descritor = permitidas.get(nome);
        if (descritor == null) {
            throw new IllegalArgumentException("Consulta não autorizada.");
        }
        // Arguments must be a JSON object whose serialized form is at most 6,000 characters.
        if (args == null || !args.isObject() || args.toString().length() > 6_000) {
            throw new IllegalArgumentException("Parâmetros inválidos.");
        }
        java.util.HashSet<String> esperados = new java.util.HashSet<>();
        for (java.lang.reflect.RecordComponent c : descritor.chave().parametros().getRecordComponents()) {
            esperados.add(c.getName());
        }
        java.util.HashSet<String> recebidos = new java.util.HashSet<>();
        args.fieldNames().forEachRemaining(recebidos::add);
        // Received keys must match the record components exactly, so a missing or extra field is
        // rejected. Optional fields must therefore be sent explicitly, for example as null.
        if (!recebidos.equals(esperados)) {
            throw new IllegalArgumentException("Informe os filtros definidos no contrato.");
        }

        ObjectNode resposta = json.createObjectNode();
        resposta.put("consulta", descritor.chave().id());
        // Filters are echoed after sanitizing. The throwaway flag keeps truncation of this echo
        // from marking the result partial.
        resposta.set("filtros", higienizar(args.deepCopy(), new boolean[1]));
        ResultadoConsulta<?> resultado;
        try {
            // Binding errors and IllegalArgumentException become a failure answer with parcial
            // false instead of an exception to the caller.
            resultado = executarTipado(descritor, args);
        } catch (com.fasterxml.jackson.core.JsonProcessingException | IllegalArgumentException ex) {
            resposta.put("sucesso", false)
                    .put("erro", "PARAMETROS_INVALIDOS")
                    .put("parcial", false);
            return new Assistente.Resultado("q" + (++sequencia), descritor.chave().id(), resposta);
        }
        // Checked again because the session may have changed while the query ran.
        verificarContexto();
        resposta.set("metadados", json.valueToTree(resultado.metadados()));
        // The answer starts as partial whenever coverage is anything other than COMPLETO,
        // including null; higienizar may set the flag later.
        boolean[] parcial = {!"COMPLETO".equals(resultado.metadados().abrangencia())};
        if (resultado instanceof ResultadoConsulta.Sucesso<?> sucesso) {
            resposta.put("sucesso", true);
            resposta.set("dados", higienizar(json.valueToTree(sucesso.dados()), parcial));
            // Steps the size down in two stages. Over 40,000 characters, every array in the data
            // is emptied and the result is marked partial. If the answer is still over 39,500, the
            // data becomes an empty object, and the warning tells the assistant not to rebuild
            // totals from what remains.
            if (resposta.toString().length() > 40_000) {
                resposta.set("dados", semListas(resposta.path("dados")));
                parcial[0] = true;
                if (resposta.toString().length() > 39_500) {
                    resposta.set("dados", json.createObjectNode());
                    resposta.put(
                            "aviso",
                            "Resultado extenso mesmo sem listas; dados omitidos. Use um relatório agregado ou filtros mais específicos.");
                } else {
                    resposta.put(
                            "aviso",
                            "Listas omitidas por volume; campos escalares e totais originais preservados. Não reconstruir ranking ou somar amostras. Use um relatório agregado ou paginado.");
                }
            } else if (parcial[0]) {
                resposta.put("aviso", "Resultado parcial ou limitado. Não interpretar como o conjunto completo.");
            }
        } else {
            // Any result that is not Sucesso is cast to Falha, and the name of its error code is
            // reported.
            resposta.put("sucesso", false)
                    .put("erro", ((ResultadoConsulta.Falha) resultado).codigo().name());
        }
        resposta.put("parcial", parcial[0]);
        return new Assistente.Resultado("q" + (++sequencia), descritor.chave().id(), resposta);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private ResultadoConsulta<?> executarTipado(Consulta.Descritor descritor, JsonNode args)
            throws com.fasterxml.jackson.core.JsonProcessingException {
        Object filtros = json.treeToValue(args, descritor.chave().parametros());
        return executor.executar(descritor.chave(), filtros);
    }

    /**
     * Rebuilds objects recursively with every array, at any depth, replaced by an empty one;
     * scalars are returned as they are.
     */
    private JsonNode semListas(JsonNode node) {
        if (node.isArray()) {
            return json.createArrayNode();
        }
        if (node.isObject()) {
            ObjectNode resultado = json.createObjectNode();
            node.fields().forEachRemaining(
                    e -> resultado.set(e.getKey(), semListas(e.getValue())));
            return resultado;
        }
        return node;
    }

    /**
     * Copies the tree, dropping sensitive fields, keeping at most 200 elements per array and
     * replacing strings longer than 1,000 characters. Any truncation sets parcial[0].
     */
    private JsonNode higienizar(JsonNode node, boolean[] parcial) {
        if (node.isObject()) {
            ObjectNode resultado = json.createObjectNode();
            node.fields().forEachRemaining(e -> {
                // Keys are compared after stripping accents, lowercasing and removing
                // non-alphanumerics. For example, "E-mail Pessoal" becomes emailpessoal and
                // "Endereço" becomes endereco, and both are dropped; "Tel2" becomes tel2 and
                // matches the tel pattern.
                String nome = java.text.Normalizer.normalize(e.getKey(), java.text.Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "")
                        .toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9]", "");
                if (!nome.matches(".*(cpf|cnpj|documento|telefone|celular|email|endereco|logradouro|logadouro|senha|password|token|xml|chaveacesso).*")
                        && !nome.matches("(tel|tell|fone)[0-9]*")
                        && !java.util.Set.of("cep", "bairro", "complemento", "numeroresidencia").contains(nome)) {
                    resultado.set(e.getKey(), higienizar(e.getValue(), parcial));
                }
            });
            return resultado;
        }
        if (node.isArray()) {
            ArrayNode resultado = json.createArrayNode();
            for (int i = 0; i < Math.min(node.size(), 200); i++) {
                resultado.add(higienizar(node.get(i), parcial));
            }
            if (node.size() > 200) {
                parcial[0] = true;
            }
            return resultado;
        }
        if (node.isTextual() && node.textValue().length() > 1_000) {
            parcial[0] = true;
            return TextNode.valueOf("[texto extenso omitido]");
        }
        return node;
    }

    /**
     * Maps a Java type to a JSON Schema fragment. Strings and ISO date types become string, int
     * and long become integer, and booleans become boolean. Enums become string with their
     * constant names, and records become closed objects built recursively; any other type throws.
     */
    private ObjectNode esquema(Class<?> tipo) {
        ObjectNode pai = json.createObjectNode();
        if (tipo == String.class || tipo == java.time.LocalDate.class
                || tipo == java.time.LocalDateTime.class
                || tipo == java.time.Instant.class) {
            pai.put("type", "string");
            if (tipo != String.class) {
                pai.put("description", "Formato ISO " + tipo.getSimpleName());
            }
        } else if (tipo == Integer.TYPE || tipo == Integer.class
                || tipo == Long.TYPE || tipo == Long.class) {
            pai.put("type", "integer");
        } else if (tipo == Boolean.TYPE || tipo == Boolean.class) {
            pai.put("type", "boolean");
        } else if (tipo.isEnum()) {
            pai.put("type", "string");
            var valores = pai.putArray("enum");
            for (Object valor : tipo.getEnumConstants()) {
                valores.add(((Enum<?>) valor).name());
            }
        } else if (tipo.isRecord()) {
            pai.put("type", "object").put("additionalProperties", false);
            ObjectNode props = pai.putObject("properties");
            com.fasterxml.jackson.databind.node.ArrayNode req = pai.putArray("required");
            // Every component is listed as required, and optionality is expressed by also allowing
            // null. This matches executar's rule that all keys be present.
            for (java.lang.reflect.RecordComponent c : tipo.getRecordComponents()) {
                ObjectNode campo = esquema(c.getType());
                if (c.isAnnotationPresent(ParametroOpcional.class) && !c.getType().isPrimitive()) {
                    campo = opcional(campo);
                }
                props.set(c.getName(), campo);
                req.add(c.getName());
            }
        } else {
            throw new IllegalArgumentException("Parâmetro não suportado na integração: " + tipo.getSimpleName());
        }
        return pai;
    }

    /**
     * Wraps a schema so that null is also accepted, as anyOf of the original schema and a null
     * type.
     */
    private ObjectNode opcional(ObjectNode esquema) {
        ObjectNode resultado = json.createObjectNode();
        var anyOf = resultado.putArray("anyOf");
        anyOf.add(esquema);
        anyOf.addObject().put("type", "null");
        return resultado;
    }
}

/*
 * Writes tagged diagnostic lines about transmission steps, server replies and failures, and builds
 * the failure text kept in history. Routine steps and replies go to standard output, while
 * failures and missing replies go to standard error. Every public logger formats its fields
 * through valor and hashParaLog, so a blank field shows as "nao-informado" and a blank hash is
 * left out. Failures are summarised by detalheTecnico, which walks the cause chain.
 * detalheParaHistorico adds the raw SOAP reply when a FalhaRespostaSoapLorlanex is in that chain.
 */
package lorlanex.transmissao;

import java.util.LinkedHashSet;
import java.util.Set;

/** Emite mensagens tecnicas locais sobre a transmissao ao LORLANEX. */
public final class DiagnosticoLorlanex {

    /**
     * Caps detalheTecnico output: a longer summary is cut to 2000 characters and gets "..."
     * appended, so the result is at most 2003 characters.
     */
    private static final int LIMITE_DETALHE = 2_000;

    private DiagnosticoLorlanex() {
    }

    public static void etapa(
            String operacao,
            String etapa,
            String payloadHash
    ) {
        // Example: etapa("envio", "  ", null) prints "[LORLANEX-ENVIO] operacao=envio
        // etapa=nao-informado" with no payloadHash field at all.
        System.out.println("[LORLANEX-ENVIO] operacao=" + valor(operacao)
            + " etapa=" + valor(etapa)
            + hashParaLog(payloadHash));
    }

    public static void respostaAnvisa(
            String operacao,
            String resposta
    ) {
        // A null reply is logged as an empty body with tamanho=0, and respostaDisponivel is still
        // reported as true.
        String bruta = resposta == null
            ? ""
            : resposta;
        System.out.println("[LORLANEX-ANVISA] operacao=" + valor(operacao)
            + " respostaDisponivel=true tamanho=" + bruta.length());
        // The body is printed untrimmed and uncapped, so the BEGIN and END markers are what
        // delimit a multi-line reply in the log.
        System.out.println("[LORLANEX-ANVISA-RESPOSTA] BEGIN");
        System.out.println(bruta);
        System.out.println("[LORLANEX-ANVISA-RESPOSTA] END");
    }

    public static void respostaIndisponivel(
            String operacao,
            Throwable erro
    ) {
        System.err.println("[LORLANEX-ANVISA] operacao=" + valor(operacao)
            + " respostaDisponivel=false detalhe="
            + detalheTecnico(erro));
    }

    public static void falha(
            String operacao,
            String etapa,
            String payloadHash,
            boolean transmissaoIniciada,
            Throwable erro
    ) {
        System.err.println("[LORLANEX-ERRO] operacao=" + valor(operacao)
            + " etapa=" + valor(etapa)
            + " transmissaoIniciada=" + transmissaoIniciada
            + hashParaLog(payloadHash)
            + " detalhe=" + detalheTecnico(erro));
        // With a null erro no stack trace is printed, and the detalhe field reads "Falha
        // desconhecida".
        if (erro != null) {
            erro.printStackTrace(System.err);
        }
    }

    public static String detalheTecnico(Throwable erro) {
        if (erro == null) {
            return "Falha desconhecida";
        }
        // LinkedHashSet keeps the chain in outer-to-inner order and drops an entry whose class
        // name and message exactly repeat an earlier one.
        Set<String> partes = new LinkedHashSet<>();
        Throwable atual = erro;
        while (atual != null) {
            String mensagem = atual.getMessage();
            String parte = atual.getClass().getSimpleName();
            if (mensagem != null && !mensagem.isBlank()) {
                // Line breaks become spaces so that the whole summary stays on one log line.
                parte += ": " + mensagem.trim()
                    .replace('\n', ' ')
                    .replace('\r', ' ');
            }
            partes.add(parte);
            Throwable causa = atual.getCause();
            // Stops when a cause points to itself, which would otherwise repeat forever.
            if (causa == atual) {
                break;
            }
            atual = causa;
        }
        String detalhe = String.join(" -> ", partes);
        return detalhe.length() <= LIMITE_DETALHE
            ? detalhe
            : detalhe.substring(0, LIMITE_DETALHE) + "...";
    }

    public static String detalheParaHistorico(Throwable erro) {
        String resposta =
            FalhaRespostaSoapLorlanex.encontrarResposta(erro);
        // The raw SOAP text is appended only when a FalhaRespostaSoapLorlanex is somewhere in the
        // cause chain.
        return resposta.isBlank()
            ? detalheTecnico(erro)
            : detalheTecnico(erro)
                + "\nResposta SOAP recebida:\n"
                + resposta;
    }

    /**
     * The leading space lets the result be concatenated directly after the previous field.
     */
    private static String hashParaLog(String payloadHash) {
        return (payloadHash == null || payloadHash.isBlank())
            ? ""
            : " payloadHash=" + payloadHash.trim();
    }

    private static String valor(String valor) {
        return (valor == null || valor.isBlank())
            ? "nao-informado"
            : valor.trim();
    }
}

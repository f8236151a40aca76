/*
 * Checks the start-up printer loading in ElvaVel. It calls the private impressora method by
 * reflection, then asks ImpressaoConfigProvider which destination and paper format each print
 * target would get. AppContext.localInstalacao is pointed at a temp folder, so the first load sees
 * no file. After that load the folder holds impressora.txt, and the test edits the file and loads
 * again. Global state is restored in finally.
 */
package br.com.elvavel.elvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import conexao.ConexaoBD;
import core.model.AppContext;
import core.permissao.ParametrosImpressora;

import financeiro.BancoDeTeste;

import impressao.config.ImpressaoConfigProvider;
import impressao.model.AlvoImpressao;
import impressao.model.DestinoImpressao;
import impressao.model.FormatoFolha;
import impressao.model.ImpressaoEntrada;
import impressao.model.ParametroImpressao;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A partida lê a impressora do arquivo que a tela Impressoras grava; sem ele valem os padrões (PDF). */
class ElvaVelImpressoraTest {

    @TempDir
    Path pasta;

    @Test
    void semArquivoValemOsPadroesEDepoisValeOArquivoGravado() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("impressora_partida");
        String anterior = AppContext.localInstalacao;
        AppContext.localInstalacao = pasta.toString();
        try {
            banco.usarNoPrograma();
            carregarImpressora();
            assertEquals(DestinoImpressao.PDF, entrada(AlvoImpressao.PEDIDO).getDestino());
            assertEquals(FormatoFolha.CUPOM_71, entrada(AlvoImpressao.PEDIDO).getFormato());
            assertEquals(DestinoImpressao.PDF, entrada(AlvoImpressao.ORCAMENTO).getDestino());
            assertEquals(FormatoFolha.A4, entrada(AlvoImpressao.ORDEM_SERVICO).getFormato());

            // The first load has just written impressora.txt, so the file can be read and edited
            // without creating it first.
            Path arquivo = pasta.resolve("impressora.txt");
            List<String> linhas = Files.readAllLines(arquivo, StandardCharsets.UTF_8);
            // Only the first two characters of the third line are replaced with "22", and the rest
            // of that line is kept as it was.
            linhas.set(2, "22" + linhas.get(2).substring(2));
            Files.write(arquivo, linhas, StandardCharsets.UTF_8);
            carregarImpressora();
            // After the edit and a reload, PEDIDO switches from CUPOM_71 to A4, which shows the
            // file now takes precedence over the defaults.
            assertEquals(FormatoFolha.A4, entrada(AlvoImpressao.PEDIDO).getFormato());
        } finally {
            AppContext.localInstalacao = anterior;
            // Clearing parametro2 keeps the printer parameters set by this test from leaking into
            // later tests.
            ParametrosImpressora.setParametro2(null);
            banco.apagar();
        }
    }

    private void carregarImpressora() throws Exception {
        // impressora is private, so reflection with setAccessible(true) is the only way this test
        // can call it.
        Method impressora = ElvaVel.class.getDeclaredMethod("impressora", ConexaoBD.class);
        impressora.setAccessible(true);
        try (ConexaoBD cx = new ConexaoBD()) {
            impressora.invoke(new ElvaVel(), cx);
        }
    }

    private ImpressaoEntrada entrada(AlvoImpressao alvo) {
        // montarEntrada builds the print entry for a target from the currently loaded settings,
        // using a placeholder XML body.
        return new ImpressaoConfigProvider().montarEntrada(new ParametroImpressao(alvo, "<xml/>"));
    }
}

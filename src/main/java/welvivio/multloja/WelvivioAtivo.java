/*
 * Reads this system's code from the first row of tbl_validacao (ordered by datahora), finds the
 * matching row in tbl_multlojas over the external connection, and turns the first five characters
 * of its "premissao" string into feature flags. The four static flags are shared with other code
 * and are only overwritten when a matching row is found. If the lookup fails, the error is printed
 * and the flags stay as they were. Depending on two of the flags, the constructor then starts
 * background threads that build Welvivio(true) or Welvivio(false), and it returns without waiting
 * for them.
 */
package welvivio.multloja;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;

import java.util.Objects;

public class WelvivioAtivo {

    /**
     * Unlike the other flags this one is per instance, so it starts false for every new object and
     * is only set by the lookup below.
     */
    boolean cadastrarProdutoServidor;
    // atualizar produto no servidor
    public static boolean atualizarProdutoServidor;
    // cadastrar produto na maquina
    public static boolean cadastrarProdutoNovoMaquina;
    public static boolean atualizarProdutoNaMaquina;
    public static boolean atualizarLocalizacaoNaMaquina;

    public WelvivioAtivo() {
        try {
            ConexaoBD cxInterno = new ConexaoBD();
            cxInterno.codSQL("select * from tbl_validacao order by datahora");
            cxInterno.rs.next();
            String idSistema = cxInterno.rs.getString("codigo");
            
            conexaoWelviVio cxExterno = new conexaoWelviVio();
            cxExterno.codSQL("SELECT * FROM tbl_multlojas where  chavesistema = '" + idSistema + "'");

            if (cxExterno.rs.next()) {
                // cada posicao da string de permissao liga ("1") ou desliga uma funcao
                String permissao = cxExterno.rs.getString("premissao");
                // The string must have at least five characters; a shorter one makes substring
                // throw into the catch below. For example, "10110" sets positions 0, 2 and 3 true
                // and positions 1 and 4 false.
                cadastrarProdutoServidor = permissao.substring(0, 1).equals("1");
                cadastrarProdutoNovoMaquina = permissao.substring(1, 2).equals("1");
                atualizarProdutoNaMaquina = permissao.substring(2, 3).equals("1");
                atualizarProdutoServidor = permissao.substring(3, 4).equals("1");
                atualizarLocalizacaoNaMaquina = permissao.substring(4, 5).equals("1");

            }
            cxInterno.closeConexao();
            cxExterno.closeConexao();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        // cadastrar novo produto da maquina
        if (cadastrarProdutoNovoMaquina) {
            try {
                Runnable sincronizacaoParaMaquina = new Runnable() {

                    @Override
                    public void run() {
                        new Welvivio(true);
                    }
                };
                Thread threadMaquina = new Thread(sincronizacaoParaMaquina);
                threadMaquina.start();
            } catch (Exception e) {
            }
        }
        // cadastrar produto no servidor
        if (cadastrarProdutoServidor) {
            try {
                Runnable sincronizacaoParaServidor = new Runnable() {
                    @Override
                    public void run() {
                        new Welvivio(false);
                    }
                };
                Thread threadServidor = new Thread(sincronizacaoParaServidor);
                threadServidor.start();
            } catch (Exception e) {

            }
        }

    }

}

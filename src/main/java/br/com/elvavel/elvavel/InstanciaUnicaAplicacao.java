/*
 * Keeps a single instance running by binding a loopback server socket on a fixed port with address
 * reuse disabled; a failed bind is taken to mean that another instance holds the port. The owner
 * runs a daemon thread that accepts connections and reads one UTF command. If the command is the
 * activation string, the thread runs the callback and replies with an acknowledgement. A later
 * launch sends that command through solicitarAtivacaoDaInstanciaExistente, with a 300 ms limit on
 * connecting and on each read.
 */
package br.com.elvavel.elvavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;

final class InstanciaUnicaAplicacao implements AutoCloseable {

    static final int PORTA_PADRAO = 9587;
    private static final String ATIVAR = "ALRA_ATIVAR_1";
    private static final String RECEBIDO = "ALRA_ATIVACAO_RECEBIDA_1";
    private static final int TIMEOUT_MS = 300;

    private final int porta;
    private final Runnable aoSolicitarAtivacao;
    private ServerSocket socket;

    InstanciaUnicaAplicacao() {
        this(PORTA_PADRAO, () -> {});
    }

    InstanciaUnicaAplicacao(Runnable aoSolicitarAtivacao) {
        this(PORTA_PADRAO, aoSolicitarAtivacao);
    }

    InstanciaUnicaAplicacao(int porta) {
        this(porta, () -> {});
    }

    InstanciaUnicaAplicacao(int porta, Runnable aoSolicitarAtivacao) {
        this.porta = porta;
        this.aoSolicitarAtivacao = Objects.requireNonNull(aoSolicitarAtivacao);
    }

    /**
     * A repeated call while the socket is open returns true without binding again. Any IOException
     * or SecurityException during binding closes the candidate and returns false, the same result
     * as an occupied port.
     */
    synchronized boolean adquirir() {
        if (socket != null && !socket.isClosed()) {
            return true;
        }

        ServerSocket candidato = null;
        try {
            candidato = new ServerSocket();
            // A porta ocupada identifica a instância em execução.
            candidato.setReuseAddress(false);
            candidato.bind(
                    new InetSocketAddress(
                            InetAddress.getByName("127.0.0.1"),
                            porta),
                    1);
            socket = candidato;
            iniciarRecebimento(candidato);
            return true;
        } catch (IOException | SecurityException e) {
            fecharSilenciosamente(candidato);
            return false;
        }
    }

    /**
     * Reports the port actually bound, which differs from porta when porta is 0 and the system
     * picks an ephemeral port; before binding it reports porta.
     */
    synchronized int getPortaOcupada() {
        return socket != null && socket.isBound()
                ? socket.getLocalPort()
                : porta;
    }

    boolean solicitarAtivacaoDaInstanciaExistente() {
        try (Socket cliente = new Socket()) {
            cliente.connect(
                    new InetSocketAddress("127.0.0.1", porta),
                    TIMEOUT_MS);
            cliente.setSoTimeout(TIMEOUT_MS);
            DataOutputStream saida =
                    new DataOutputStream(cliente.getOutputStream());
            saida.writeUTF(ATIVAR);
            saida.flush();
            // Returns true only when the peer answers with the exact acknowledgement string. A
            // refused connection, a timeout or any other reply gives false.
            return RECEBIDO.equals(
                    new DataInputStream(cliente.getInputStream())
                            .readUTF());
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    private void iniciarRecebimento(ServerSocket servidor) {
        Thread recebimento = new Thread(() -> {
            // The loop ends after close() shuts the server socket: accept then throws and the
            // isClosed check fails.
            while (!servidor.isClosed()) {
                try (Socket cliente = servidor.accept()) {
                    cliente.setSoTimeout(TIMEOUT_MS);
                    String comando = new DataInputStream(
                            cliente.getInputStream()).readUTF();
                    // Unknown commands are closed without a reply, so the sender reports false.
                    // The isClosed check keeps a connection that is accepted during close from
                    // triggering activation.
                    if (!ATIVAR.equals(comando) || servidor.isClosed()) {
                        continue;
                    }
                    aoSolicitarAtivacao.run();
                    DataOutputStream saida =
                            new DataOutputStream(cliente.getOutputStream());
                    saida.writeUTF(RECEBIDO);
                    saida.flush();
                } catch (IOException | RuntimeException ignored) {
                    // Conexões inválidas não podem derrubar a instância ativa.
                }
            }
        }, "alra-instancia-ativacao");
        recebimento.setDaemon(true);
        recebimento.start();
    }

    @Override
    public synchronized void close() {
        fecharSilenciosamente(socket);
        socket = null;
    }

    private void fecharSilenciosamente(ServerSocket servidor) {
        if (servidor == null) {
            return;
        }
        try {
            servidor.close();
        } catch (IOException ignored) {
        }
    }
}

/*
 * Collects an HTTP response body into one byte array while enforcing a byte limit. It asks the
 * publisher for one batch at a time and copies every buffer in the batch into the stream before
 * asking for the next. If a buffer would pass the limit, it cancels the subscription and fails the
 * future with an IOException. Otherwise onComplete completes the future with the collected bytes.
 */
package ia.remota;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

final class CorpoLimitado implements HttpResponse.BodySubscriber<byte[]> {
    private final int limite;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CompletableFuture<byte[]> futuro = new CompletableFuture<>();
    private Flow.Subscription assinatura;

    CorpoLimitado(int limite) { this.limite = limite; }

    @Override public CompletionStage<byte[]> getBody() { return futuro; }

    @Override public void onSubscribe(Flow.Subscription inscricao) {
        assinatura = inscricao;
        inscricao.request(1);
    }

    @Override public void onNext(List<ByteBuffer> blocos) {
        for (ByteBuffer bloco : blocos) {
            // Subtracting from the limit keeps the sum from overflowing int. With limite 500000
            // and 499990 bytes held, a 10-byte buffer passes and a 20-byte one fails, so a body of
            // exactly limite bytes is accepted.
            if (bloco.remaining() > limite - bytes.size()) {
                assinatura.cancel();
                futuro.completeExceptionally(new IOException("Resposta acima do limite"));
                return;
            }
            byte[] parte = new byte[bloco.remaining()];
            bloco.get(parte);
            bytes.writeBytes(parte);
        }
        // Demand is renewed only after the whole batch is copied. A rejected batch returns before
        // this line, so no more data is requested after the cancel.
        assinatura.request(1);
    }

    @Override public void onError(Throwable erro) { futuro.completeExceptionally(erro); }
    @Override public void onComplete() { futuro.complete(bytes.toByteArray()); }
}

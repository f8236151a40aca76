-- Funcionário inicial (V9): as permissões que a tela de restrições dos Funcionários grava para um
-- administrador (todas as caixas dele marcadas, as opções da venda livres). A posição 11 libera o
-- fechamento pelo supervisor, a 12 a sangria; a 70 a tela sempre grava '0' e a 94 (comissão
-- própria) é invertida.
UPDATE tbl_funcionario
   SET permissao = repeat('1', 70) || '0' || repeat('1', 23) || '0' || repeat('1', 12)
 WHERE id_funcionario = 1 AND permissao = '';

-- Bandeiras de cartão que o pagamento em cartão do PDV lista e grava como tBand da NFC-e (códigos
-- da tabela de bandeiras do leiaute da NF-e); nenhuma tela as cadastra.
INSERT INTO inf_tband (id_tband, bandeira) VALUES
    (1, 'Visa'), (2, 'Mastercard'), (3, 'American Express'), (4, 'Sorocred'), (5, 'Diners Club'),
    (6, 'Elo'), (7, 'Hipercard'), (8, 'Aura'), (9, 'Cabal'), (99, 'Outros');

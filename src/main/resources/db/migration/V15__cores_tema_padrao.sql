-- Cores do tema (tbl_layout) que a V9 criou vazias: a inicialização lê NULL como 0 e pinta as telas Swing de
-- preto. Recebem as cores padrão de TemaAplicacao (destaque, interno, letra 1 e 2; as mesmas na frente de caixa).
UPDATE tbl_layout l SET cor1 = v.c1, cor2 = v.c2, cor3 = v.c3
  FROM (VALUES (1, 0, 51, 153), (2, 204, 204, 204), (3, 0, 0, 0), (4, 0, 0, 0),
               (5, 0, 51, 153), (6, 204, 204, 204), (7, 0, 0, 0), (8, 0, 0, 0)) AS v(id, c1, c2, c3)
 WHERE l.id_layout = v.id AND l.cor1 IS NULL;

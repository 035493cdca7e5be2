package com.gardenor.media

/** İşlem iptal edildiğinde döngüleri kesmek için fırlatılır. */
class ConvertCancelled : RuntimeException("İşlem iptal edildi.")

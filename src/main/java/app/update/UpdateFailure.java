package app.update;

/**
 * Why an update download ended without a ready APK. code() is what the snapshot stores under
 * "failureCode" and Dart receives; message() is the text shown for it, and loadSnapshot rebuilds the
 * error text from the code, so both stay fixed per value. FailureMapper maps exceptions to these.
 */
public enum UpdateFailure {
    UNAVAILABLE("unavailable", "Не удалось скачать и проверить обновление. Можно попробовать ещё раз."),
    STORAGE("storage", "Не удалось сохранить обновление: проверьте свободное место на устройстве."),
    INTERRUPTED("interrupted", "Загрузка прервалась. Нажмите «Скачать» ещё раз."),
    INTEGRITY("integrity", "Файл обновления не прошёл проверку. Нажмите «Скачать» ещё раз."),
    OFFLINE("offline", "Нет соединения с сервером обновлений. Проверьте интернет и попробуйте ещё раз."),
    TIMEOUT("timeout", "Сервер обновлений слишком долго не отвечает. Попробуйте ещё раз позже."),
    HTTP("http", "Сервер обновлений ответил ошибкой. Попробуйте ещё раз позже."),
    TLS("tls", "Не удалось установить защищённое соединение с сервером обновлений.");

    private final String code;
    private final String message;

    UpdateFailure(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public final String code() {
        return this.code;
    }

    public final String message() {
        return this.message;
    }
}

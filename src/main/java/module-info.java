/**
 * The application needs JavaFX graphics, controls and FXML loading.
 */
module ru.ixleria.CLESCAR {
    requires javafx.graphics;
    requires javafx.controls;
    requires javafx.fxml;
}

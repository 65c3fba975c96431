package zaldania.app.terminal.FirstBoot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import zaldania.app.terminal.R;

/**
 * Класс в которым попадает пользователь если он первый раз зашёл в приложение и у него нет таказ ходов.
 */
public class firstBoot extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_boot);
        Button createAccount = (Button) findViewById (R.id.button_createAccount);
        createAccount.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent firstBootActivity = new Intent(firstBoot.this, LoginScreen.class);
            startActivity(firstBootActivity);
            finish();
        }});

    }
}

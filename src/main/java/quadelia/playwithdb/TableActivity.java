package quadelia.playwithdb;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/** One table (extra "tableKey"): its name and rows. */
public class TableActivity extends AppCompatActivity {
    private String tableKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableKey = getIntent().getStringExtra("tableKey");
        TextView rowsText = new TextView(this);
        setContentView(rowsText);
        App.tablesRef.child(tableKey).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                setTitle(dataSnapshot.getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        FirebaseDatabase.getInstance().getReference("rows").child(tableKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                StringBuilder text = new StringBuilder();
                for (DataSnapshot row : dataSnapshot.getChildren()) {
                    text.append(row.child("values").getValue()).append('\n');
                }
                rowsText.setText(text);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}

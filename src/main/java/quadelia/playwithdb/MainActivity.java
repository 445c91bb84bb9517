package quadelia.playwithdb;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import quadelia.playwithdb.adapters.TableSelectorAdapter;
import quadelia.playwithdb.models.Table;

/** The launcher: the signed-in user's tables by name; tapping one opens it. */
public class MainActivity extends PinCompatActivity implements TableSelectorAdapter.TableSelectedListener {
    private TableSelectorAdapter adapter;
    private ValueEventListener tablesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView tableList = findViewById(R.id.tables_recycler_main_id);
        tableList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TableSelectorAdapter(new ArrayList<>(), this);
        tableList.setAdapter(adapter);
        tablesListener = App.userRef.child("tables").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Table> tables = new ArrayList<>();
                for (DataSnapshot tableSnapshot : dataSnapshot.getChildren()) {
                    Table table = new Table();
                    table.setKey(tableSnapshot.getKey());
                    tables.add(table);
                    App.tablesRef.child(table.getKey()).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot nameSnapshot) {
                            table.setName(nameSnapshot.getValue(String.class));
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                adapter.setTables(tables);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.userRef.child("tables").removeEventListener(tablesListener);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_backup, menu);
        return true;
    }

    /** Backup opens the backup screen; Rate opens the survey. */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.backup_main_id) {
            startActivity(new Intent(this, quadelia.playwithdb.screens.BackUpActivity.class));
            return true;
        } else if (item.getItemId() == R.id.rate_main_id) {
            quadelia.playwithdb.screens.NpsSurveyDialog.newInstance().show(getSupportFragmentManager(), "nps_survey");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTableSelected(String tableKey) {
        startActivity(new Intent(this, TableActivity.class).putExtra("tableKey", tableKey));
    }
}
